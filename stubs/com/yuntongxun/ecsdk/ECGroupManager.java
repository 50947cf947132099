/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.im.ECAckType;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECGroupMatch;
import com.yuntongxun.ecsdk.im.ECGroupMember;

import java.util.List;

import imservice.IMService;

/** Group operations through the IM service stand-in, as the logged-in account. */
public class ECGroupManager {
    public enum Target {
        ALL, GROUP, DISCUSSION
    }

    public enum InvitationMode {
        NEED_CONFIRM, FORCE_PULL
    }

    public enum ESpeakStatus {
        ENABLE_SPEAK, PROHIBIT_SPEAK
    }

    public interface OnQueryOwnGroupsListener {
        void onQueryOwnGroupsComplete(ECError error, List<ECGroup> groups);
    }

    public interface OnCreateGroupListener {
        void onCreateGroupComplete(ECError error, ECGroup group);
    }

    public interface OnSearchPublicGroupsListener {
        void onSearchPublicGroupsComplete(ECError error, List<ECGroup> groups);
    }

    public interface OnQuitGroupListener {
        void onQuitGroupComplete(ECError error, String groupId);
    }

    public interface OnDeleteGroupListener {
        void onDeleteGroupComplete(ECError error, String groupId);
    }

    public interface OnQueryGroupMembersListener {
        void onQueryGroupMembersComplete(ECError error, List<ECGroupMember> members);
    }

    public interface OnJoinGroupListener {
        void onJoinGroupComplete(ECError error, String groupId);
    }

    public interface OnInviteJoinGroupListener {
        void onInviteJoinGroupComplete(ECError error, String groupId, String[] members);
    }

    public interface OnDeleteGroupMembersListener {
        void onDeleteGroupMembersComplete(ECError error, String groupId, String member);
    }

    public interface OnGetGroupDetailListener {
        void onGetGroupDetailComplete(ECError error, ECGroup group);
    }

    public interface OnForbidMemberSpeakStatusListener {
        void onForbidMemberSpeakStatusComplete(ECError error, String groupId, String member);
    }

    public interface OnAckJoinGroupRequestListener {
        void onAckJoinGroupRequestComplete(ECError error, String groupId, String member);
    }

    public interface OnAckInviteJoinGroupRequestListener {
        void onAckInviteJoinGroupRequestComplete(ECError error, String groupId);
    }

    public interface OnModifyGroupListener {
        void onModifyGroupComplete(ECError error, ECGroup group);
    }

    public interface OnModifyMemberCardListener {
        void onModifyMemberCardComplete(ECError error, ECGroupMember member);
    }

    private static IMService service() {
        return IMService.get();
    }

    private static String me() {
        return ECDevice.account();
    }

    public void queryOwnGroups(Target target, final OnQueryOwnGroupsListener l) {
        final List<ECGroup> groups = service().ownGroups(me(), target == Target.ALL ? null : target == Target.DISCUSSION);
        ECDevice.post(() -> l.onQueryOwnGroupsComplete(new ECError(200), groups));
    }

    public void createGroup(ECGroup group, final OnCreateGroupListener l) {
        final IMService.Result<ECGroup> r = service().createGroup(me(), group);
        ECDevice.post(() -> l.onCreateGroupComplete(new ECError(r.code), r.value));
    }

    public void searchPublicGroups(ECGroupMatch match, final OnSearchPublicGroupsListener l) {
        final List<ECGroup> groups = service().search(match);
        ECDevice.post(() -> l.onSearchPublicGroupsComplete(new ECError(200), groups));
    }

    public void quitGroup(final String groupId, final OnQuitGroupListener l) {
        final int code = service().quit(me(), groupId);
        ECDevice.post(() -> l.onQuitGroupComplete(new ECError(code), groupId));
    }

    public void deleteGroup(final String groupId, final OnDeleteGroupListener l) {
        final int code = service().dismiss(me(), groupId);
        ECDevice.post(() -> l.onDeleteGroupComplete(new ECError(code), groupId));
    }

    public void queryGroupMembers(String groupId, final OnQueryGroupMembersListener l) {
        final IMService.Result<List<ECGroupMember>> r = service().members(groupId);
        ECDevice.post(() -> l.onQueryGroupMembersComplete(new ECError(r.code), r.value));
    }

    public void joinGroup(final String groupId, String declare, final OnJoinGroupListener l) {
        final int code = service().join(me(), groupId, declare);
        ECDevice.post(() -> l.onJoinGroupComplete(new ECError(code), groupId));
    }

    public void inviteJoinGroup(final String groupId, String declare, final String[] members, InvitationMode mode,
            final OnInviteJoinGroupListener l) {
        final int code = service().invite(me(), groupId, declare, members, mode == InvitationMode.NEED_CONFIRM);
        ECDevice.post(() -> l.onInviteJoinGroupComplete(new ECError(code), groupId, members));
    }

    public void deleteGroupMember(final String groupId, final String member, final OnDeleteGroupMembersListener l) {
        final int code = service().removeMember(me(), groupId, member);
        ECDevice.post(() -> l.onDeleteGroupMembersComplete(new ECError(code), groupId, member));
    }

    public void getGroupDetail(String groupId, final OnGetGroupDetailListener l) {
        final IMService.Result<ECGroup> r = service().detail(groupId);
        ECDevice.post(() -> l.onGetGroupDetailComplete(new ECError(r.code), r.value));
    }

    public void forbidMemberSpeakStatus(final String groupId, final String member, ESpeakStatus status,
            final OnForbidMemberSpeakStatusListener l) {
        final int code = service().setBanned(me(), groupId, member, status == ESpeakStatus.PROHIBIT_SPEAK);
        ECDevice.post(() -> l.onForbidMemberSpeakStatusComplete(new ECError(code), groupId, member));
    }

    public void ackJoinGroupRequest(final String groupId, final String member, ECAckType ack,
            final OnAckJoinGroupRequestListener l) {
        final int code = service().ackJoin(me(), groupId, member, ack == ECAckType.AGREE);
        ECDevice.post(() -> l.onAckJoinGroupRequestComplete(new ECError(code), groupId, member));
    }

    public void ackInviteJoinGroupRequest(final String groupId, ECAckType ack, String inviter,
            final OnAckInviteJoinGroupRequestListener l) {
        final int code = service().ackInvite(me(), groupId, inviter, ack == ECAckType.AGREE);
        ECDevice.post(() -> l.onAckInviteJoinGroupRequestComplete(new ECError(code), groupId));
    }

    public void modifyGroup(ECGroup group, final OnModifyGroupListener l) {
        final IMService.Result<ECGroup> r = service().modify(me(), group);
        ECDevice.post(() -> l.onModifyGroupComplete(new ECError(r.code), r.value));
    }

    public void modifyMemberCard(ECGroupMember member, final OnModifyMemberCardListener l) {
        final IMService.Result<ECGroupMember> r = service().modifyCard(me(), member);
        ECDevice.post(() -> l.onModifyMemberCardComplete(new ECError(r.code), r.value));
    }
}
