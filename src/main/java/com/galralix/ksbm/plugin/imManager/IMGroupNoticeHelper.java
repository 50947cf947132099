/*
 * Turns a group notice from the IM SDK into an IMGroupNoticeBean and then raises a local
 * notification for it. dealGroupNotice creates one bean seeded with the notice type's ordinal and
 * picks a private handler by comparing the type. The handler casts the notice to its concrete SDK
 * subclass and copies that subclass's fields onto the shared bean. Several handlers first write
 * back onto the incoming notice, putting the member id in place of an empty nickname, so the bean
 * and any later reader of the notice see the same name. dealGroupNotice then builds a plain text
 * message from the bean's sender, nickname and message id and passes it to
 * IMChattingHelper.showNotification.
 */
package com.galralix.ksbm.plugin.imManager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.group.ECChangeAdminMsg;
import com.yuntongxun.ecsdk.im.group.ECChangeMemberRoleMsg;
import com.yuntongxun.ecsdk.im.group.ECDismissGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;
import com.yuntongxun.ecsdk.im.group.ECInviterMsg;
import com.yuntongxun.ecsdk.im.group.ECJoinGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECModifyGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECProposerMsg;
import com.yuntongxun.ecsdk.im.group.ECQuitGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECRemoveMemberMsg;
import com.yuntongxun.ecsdk.im.group.ECReplyInviteGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECReplyJoinGroupMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群公告消息处理类
 *
 */
public class IMGroupNoticeHelper {

    /**
     * 需要回复
     */
    public static final int SYSTEM_MESSAGE_NEED_REPLAY = 1;
    /**
     * 不需要回复
     */
    public static final int SYSTEM_MESSAGE_NONEED_REPLAY = 2;
    /**
     * 同意状态
     */
    public static final int SYSTEM_MESSAGE_THROUGH = 3;
    /**
     * 不同意状态
     */
    public static final int SYSTEM_MESSAGE_REFUSE = 4;


    /**
     * 处理解析群组通知 【非普通群组文本消息】
     *
     * @param notice
     */
    public static void dealGroupNotice(ECGroupNoticeMessage notice) {
        // The type is stored as its enum ordinal, a number that depends on the SDK enum's
        // declaration order; every handler sets the same ordinal again through setMsgType.
        IMGroupNoticeBean groupNoticeBean = new IMGroupNoticeBean(notice.getType().ordinal());
        // Starts at SYSTEM_MESSAGE_NEED_REPLAY (1) and is passed to the propose, invite and modify
        // handlers; dealModifyGroupNotice stores it as the bean's confirm value, so a modify
        // notice always reaches the notification with confirm 1.
        int state = SYSTEM_MESSAGE_NEED_REPLAY;
        // Passed by value to dealReplyJoinNotice, so nothing that handler does can change this
        // local.
        boolean needSync = false;
        ECGroupNoticeMessage.ECGroupMessageType msgType = notice.getType();
        // Enum constants are compared by identity. Each handler casts to the subclass that matches
        // its type, so a notice whose type and class disagree throws ClassCastException. A type
        // not in this chain leaves the bean with only its constructor-set type, and sender,
        // nickname and message id stay at the bean's defaults for the notification below.
        if (ECGroupNoticeMessage.ECGroupMessageType.JOIN == msgType) {
            dealJoinNotice(notice, groupNoticeBean);
        } else if (ECGroupNoticeMessage.ECGroupMessageType.PROPOSE == msgType) {
            dealProposeNotice(notice, groupNoticeBean, state);
        } else if (ECGroupNoticeMessage.ECGroupMessageType.INVITE == msgType) {
            dealInviteNotice(notice, groupNoticeBean, state);
        } else if (ECGroupNoticeMessage.ECGroupMessageType.REPLY_JOIN == msgType) {
            dealReplyJoinNotice(notice, groupNoticeBean, needSync);
        } else if (ECGroupNoticeMessage.ECGroupMessageType.REMOVE_MEMBER == msgType) {
            dealRemoveMemberNotice(notice, groupNoticeBean);
        } else if (ECGroupNoticeMessage.ECGroupMessageType.DISMISS == msgType) {
            dealDismissNotice(notice, groupNoticeBean);
        } else if (ECGroupNoticeMessage.ECGroupMessageType.QUIT == msgType) {
            dealQuitNotice(notice, groupNoticeBean);
        } else if (ECGroupNoticeMessage.ECGroupMessageType.REPLY_INVITE == msgType) {
            dealReplyInviteNotice(notice, groupNoticeBean);
        } else if (ECGroupNoticeMessage.ECGroupMessageType.CHANGE_ADMIN == msgType) {
            dealChangeAdminNotice(notice, groupNoticeBean);
        } else if (ECGroupNoticeMessage.ECGroupMessageType.CHANGE_MEMBER_ROLE == msgType) {
            dealChangeMemberRole(notice, groupNoticeBean);
        } else if (ECGroupNoticeMessage.ECGroupMessageType.MODIFY_GROUP == msgType) {
            dealModifyGroupNotice(notice, groupNoticeBean, state);
        }
        // The bean is serialized with Gson into a JSON string and then parsed into an org.json
        // object; a JSONException is only printed, and the notification is still raised.
        Gson gson = new Gson();
        String beanObj = gson.toJson(groupNoticeBean);
        try {
            JSONObject jObject = new JSONObject(beanObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This message exists only to drive the notification; its body is a fixed text saying a
        // new group notice arrived, not the notice content.
        ECMessage msg =  ECMessage.createECMessage(ECMessage.Type.TXT);
        ECTextMessageBody text = new ECTextMessageBody("收到新的群组通知消息");
        // Session id and sender both come from the notice sender, so the notification is tied to
        // whoever sent the notice rather than to the group id.
        msg.setSessionId(groupNoticeBean.getSender());
        msg.setFrom(groupNoticeBean.getSender());
        msg.setNickName(groupNoticeBean.getNickName());
        msg.setMsgId(groupNoticeBean.getMsgId());
        msg.setBody(text);

        // Called once for every notice, whichever handler ran or none.
        IMChattingHelper.showNotification(msg);
    }

    /**
     * 申请加群通知 被群主或者系统管理员审核消息事件
     *
     * @param notice
     * @param groupNoticeBean
     */
    private static void dealJoinNotice(ECGroupNoticeMessage notice, IMGroupNoticeBean groupNoticeBean) {
        // JOIN notice: a join request reviewed by the group owner or a system administrator, with
        // the joining member, nickname and declared text copied as given, and no empty-name
        // fallback.
        ECJoinGroupMsg joinGroupMsg = (ECJoinGroupMsg) notice;
        groupNoticeBean.setNickName(joinGroupMsg.getNickName());
        groupNoticeBean.setMember(joinGroupMsg.getMember());
        groupNoticeBean.setDeclared(joinGroupMsg.getDeclared());
        groupNoticeBean.setDiscuss(joinGroupMsg.isDiscuss());
        // Repeats the ordinal already passed to the bean constructor, keeping both in step.
        groupNoticeBean.setMsgType(joinGroupMsg.getType().ordinal());
        groupNoticeBean.setGroupId(joinGroupMsg.getGroupId());
        groupNoticeBean.setGroupName(joinGroupMsg.getGroupName());
        groupNoticeBean.setDateCreate(joinGroupMsg.getDateCreated());
        groupNoticeBean.setSender(joinGroupMsg.getSender());
        groupNoticeBean.setMsgId(joinGroupMsg.getMsgId());
    }


    /**
     * 主动申请加群部分
     *
     * @param notice
     * @param groupNoticeBean
     * @param state
     */
    private static void dealProposeNotice(ECGroupNoticeMessage notice, IMGroupNoticeBean groupNoticeBean, int state) {
        // PROPOSE notice: a user applying to join on their own.
        ECProposerMsg proposerMsg = (ECProposerMsg) notice;
        // The proposer id goes into the member field, so consumers read the applicant from the
        // same field as for JOIN notices.
        groupNoticeBean.setMember(proposerMsg.getProposer());
        groupNoticeBean.setNickName(proposerMsg.getNickName());
        groupNoticeBean.setDeclared(proposerMsg.getDeclared());
        groupNoticeBean.setDiscuss(proposerMsg.isDiscuss());
        groupNoticeBean.setMsgType(proposerMsg.getType().ordinal());
        groupNoticeBean.setGroupId(proposerMsg.getGroupId());
        groupNoticeBean.setGroupName(proposerMsg.getGroupName());
        groupNoticeBean.setDateCreate(proposerMsg.getDateCreated());
        groupNoticeBean.setSender(proposerMsg.getSender());
        groupNoticeBean.setMsgId(proposerMsg.getMsgId());
    }


    /**
     * 被邀请加群
     *
     * @param notice
     * @param groupNoticeBean
     * @param state
     */
    private static void dealInviteNotice(ECGroupNoticeMessage notice, IMGroupNoticeBean groupNoticeBean, int state) {
        // INVITE notice: this user was invited to a group.
        ECInviterMsg inviterMsg = (ECInviterMsg) notice;
        boolean needReply = false;
        // A confirm value of 2 is the case treated here as needing a reply; the raw confirm is
        // also copied to the bean below, so readers of the bean can apply the same test.
        if (2 == inviterMsg.getConfirm()) {
            needReply = true;
        }
        ECGroup group = new ECGroup();
        group.setGroupId(notice.getGroupId());
        group.setName(notice.getGroupName());
        // Unlike join and propose, the admin id is copied too, next to the member and confirm
        // value.
        groupNoticeBean.setAdmin(inviterMsg.getAdmin());
        groupNoticeBean.setMember(inviterMsg.getMember());
        groupNoticeBean.setNickName(inviterMsg.getNickName());
        groupNoticeBean.setConfirm(inviterMsg.getConfirm());
        groupNoticeBean.setDeclared(inviterMsg.getDeclared());
        groupNoticeBean.setDiscuss(inviterMsg.isDiscuss());
        groupNoticeBean.setMsgType(inviterMsg.getType().ordinal());
        groupNoticeBean.setGroupId(inviterMsg.getGroupId());
        groupNoticeBean.setGroupName(inviterMsg.getGroupName());
        groupNoticeBean.setDateCreate(inviterMsg.getDateCreated());
        groupNoticeBean.setSender(inviterMsg.getSender());
        groupNoticeBean.setMsgId(inviterMsg.getMsgId());
    }


    /**
     * 管理员处理群组申请通知
     *
     * @param notice
     * @param groupNoticeBean
     * @param needSync
     */
    private static void dealReplyJoinNotice(ECGroupNoticeMessage notice, IMGroupNoticeBean groupNoticeBean, boolean needSync) {
        // REPLY_JOIN notice: an administrator handled a join application; confirm carries the
        // outcome and admin carries the handling administrator.
        ECReplyJoinGroupMsg replyJoinGroupMsg = (ECReplyJoinGroupMsg) notice;
        // TextUtils.isEmpty is true for null and for an empty string; in either case the member id
        // becomes the nickname on the SDK message itself before it is copied, so the bean never
        // gets an empty nickname from here.
        if (TextUtils.isEmpty(replyJoinGroupMsg.getNickName())) {
            replyJoinGroupMsg.setNickName(replyJoinGroupMsg.getMember());
        }
        groupNoticeBean.setMember(replyJoinGroupMsg.getMember());
        groupNoticeBean.setNickName(replyJoinGroupMsg.getNickName());
        groupNoticeBean.setConfirm(replyJoinGroupMsg.getConfirm());
        groupNoticeBean.setAdmin(replyJoinGroupMsg.getAdmin());
        groupNoticeBean.setDiscuss(replyJoinGroupMsg.isDiscuss());
        groupNoticeBean.setMsgType(replyJoinGroupMsg.getType().ordinal());
        groupNoticeBean.setGroupId(replyJoinGroupMsg.getGroupId());
        groupNoticeBean.setGroupName(replyJoinGroupMsg.getGroupName());
        groupNoticeBean.setDateCreate(replyJoinGroupMsg.getDateCreated());
        groupNoticeBean.setSender(replyJoinGroupMsg.getSender());
        groupNoticeBean.setMsgId(replyJoinGroupMsg.getMsgId());
    }

    /**
     * 群主移除群组成员
     *
     * @param notice
     * @param groupNoticeBean
     */
    private static void dealRemoveMemberNotice(ECGroupNoticeMessage notice, IMGroupNoticeBean groupNoticeBean) {
        // REMOVE_MEMBER notice: the owner removed a member.
        ECRemoveMemberMsg removeMemberMsg = (ECRemoveMemberMsg) notice;
        if (TextUtils.isEmpty(removeMemberMsg.getNickName())) {
            removeMemberMsg.setNickName(removeMemberMsg.getMember());
        }
        // This handler alone replaces an empty group name with the group id, writing it back onto
        // the notice before the bean copies it; a removed member's notice then still has a name to
        // show.
        if (TextUtils.isEmpty(notice.getGroupName())) {
            notice.setGroupName(notice.getGroupId());
        }
        // Member and nickname describe the removed member, after the fallback above.
        groupNoticeBean.setMember(removeMemberMsg.getMember());
        groupNoticeBean.setNickName(removeMemberMsg.getNickName());
        groupNoticeBean.setDiscuss(removeMemberMsg.isDiscuss());
        groupNoticeBean.setMsgType(removeMemberMsg.getType().ordinal());
        groupNoticeBean.setGroupId(removeMemberMsg.getGroupId());
        groupNoticeBean.setGroupName(removeMemberMsg.getGroupName());
        groupNoticeBean.setDateCreate(removeMemberMsg.getDateCreated());
        groupNoticeBean.setSender(removeMemberMsg.getSender());
        groupNoticeBean.setMsgId(removeMemberMsg.getMsgId());
    }


    /**
     * 群组解散
     *
     * @param notice
     * @param groupNoticeBean
     */
    private static void dealDismissNotice(ECGroupNoticeMessage notice, IMGroupNoticeBean groupNoticeBean) {
        // DISMISS notice: the group was dissolved.
        ECDismissGroupMsg dismissGroupMsg = ((ECDismissGroupMsg) notice);
        dismissGroupMsg.setAdmin(dismissGroupMsg.getAdmin());
        dismissGroupMsg.setNickname(dismissGroupMsg.getNickname());
        // No member is copied here; the dismiss message exposes getNickname with a lower-case n,
        // and it is copied without the empty-name fallback the quit and remove handlers apply.
        groupNoticeBean.setDiscuss(dismissGroupMsg.isDiscuss());
        groupNoticeBean.setMsgType(dismissGroupMsg.getType().ordinal());
        groupNoticeBean.setGroupId(dismissGroupMsg.getGroupId());
        groupNoticeBean.setGroupName(dismissGroupMsg.getGroupName());
        groupNoticeBean.setDateCreate(dismissGroupMsg.getDateCreated());
        groupNoticeBean.setSender(dismissGroupMsg.getSender());
        groupNoticeBean.setMsgId(dismissGroupMsg.getMsgId());
        // Admin and nickname are set last; their order relative to the other setters does not
        // matter because each setter writes a separate field.
        groupNoticeBean.setAdmin(dismissGroupMsg.getAdmin());
        groupNoticeBean.setNickName(dismissGroupMsg.getNickname());
    }


    /**
     * 群成员退群
     *
     * @param notice
     * @param groupNoticeBean
     */
    private static void dealQuitNotice(ECGroupNoticeMessage notice, IMGroupNoticeBean groupNoticeBean) {
        // QUIT notice: a member left the group.
        ECQuitGroupMsg quitGroupMsg = (ECQuitGroupMsg) notice;
        // Same empty-nickname fallback as the other member notices: the member id is written back
        // onto the notice first.
        if (TextUtils.isEmpty(quitGroupMsg.getNickName())) {
            quitGroupMsg.setNickName(quitGroupMsg.getMember());
        }
        groupNoticeBean.setMember(quitGroupMsg.getMember());
        groupNoticeBean.setNickName(quitGroupMsg.getNickName());
        groupNoticeBean.setDiscuss(quitGroupMsg.isDiscuss());
        groupNoticeBean.setMsgType(quitGroupMsg.getType().ordinal());
        groupNoticeBean.setGroupId(quitGroupMsg.getGroupId());
        groupNoticeBean.setGroupName(quitGroupMsg.getGroupName());
        groupNoticeBean.setDateCreate(quitGroupMsg.getDateCreated());
        groupNoticeBean.setSender(quitGroupMsg.getSender());
        groupNoticeBean.setMsgId(quitGroupMsg.getMsgId());
    }

    /**
     * 被邀请者加群处理
     *
     * @param notice
     * @param groupNoticeBean
     */
    private static void dealReplyInviteNotice(ECGroupNoticeMessage notice, IMGroupNoticeBean groupNoticeBean) {
        // REPLY_INVITE notice: the invited user answered an invitation.
        ECReplyInviteGroupMsg replyInviteGroupMsg = (ECReplyInviteGroupMsg) notice;
        // The invitee's id stands in for an empty nickname.
        if (TextUtils.isEmpty(replyInviteGroupMsg.getNickName())) {
            replyInviteGroupMsg.setNickName(replyInviteGroupMsg.getMember());
        }
        groupNoticeBean.setMember(replyInviteGroupMsg.getMember());
        groupNoticeBean.setNickName(replyInviteGroupMsg.getNickName());
        // Confirm carries the invitee's answer and admin the inviting side, the same pair the
        // REPLY_JOIN handler copies.
        groupNoticeBean.setConfirm(replyInviteGroupMsg.getConfirm());
        groupNoticeBean.setDiscuss(replyInviteGroupMsg.isDiscuss());
        groupNoticeBean.setMsgType(replyInviteGroupMsg.getType().ordinal());
        groupNoticeBean.setGroupId(replyInviteGroupMsg.getGroupId());
        groupNoticeBean.setGroupName(replyInviteGroupMsg.getGroupName());
        groupNoticeBean.setDateCreate(replyInviteGroupMsg.getDateCreated());
        groupNoticeBean.setSender(replyInviteGroupMsg.getSender());
        groupNoticeBean.setMsgId(replyInviteGroupMsg.getMsgId());
        groupNoticeBean.setAdmin(replyInviteGroupMsg.getAdmin());
    }

    /**
     * 群主变更
     *
     * @param notice
     */
    private static void dealChangeAdminNotice(ECGroupNoticeMessage notice, IMGroupNoticeBean groupNoticeBean) {
        // CHANGE_ADMIN notice: group ownership changed.
        ECChangeAdminMsg changeAdminMsg = (ECChangeAdminMsg) notice;
        // The new owner's id stands in for an empty nickname.
        if (TextUtils.isEmpty(changeAdminMsg.getNickName())) {
            changeAdminMsg.setNickName(changeAdminMsg.getMember());
        }
        groupNoticeBean.setMember(changeAdminMsg.getMember());
        groupNoticeBean.setNickName(changeAdminMsg.getNickName());
        groupNoticeBean.setDiscuss(changeAdminMsg.isDiscuss());
        groupNoticeBean.setMsgType(changeAdminMsg.getType().ordinal());
        groupNoticeBean.setGroupId(changeAdminMsg.getGroupId());
        groupNoticeBean.setGroupName(changeAdminMsg.getGroupName());
        groupNoticeBean.setDateCreate(changeAdminMsg.getDateCreated());
        groupNoticeBean.setSender(changeAdminMsg.getSender());
        groupNoticeBean.setMsgId(changeAdminMsg.getMsgId());
    }

    /**
     * 群组变更角色
     *
     * @param notice
     * @param groupNoticeBean
     */
    private static void dealChangeMemberRole(ECGroupNoticeMessage notice, IMGroupNoticeBean groupNoticeBean) {
        // CHANGE_MEMBER_ROLE notice: a member's role changed.
        ECChangeMemberRoleMsg changeMemberRoleMsg = (ECChangeMemberRoleMsg) notice;
        // The role text is stored in the bean's declared field, which other handlers use for the
        // applicant's declared text. No member or nickname is set, so the notification uses the
        // bean's default nickname.
        String memberRole = changeMemberRoleMsg.getRoleMsg();
        groupNoticeBean.setDeclared(memberRole);
        groupNoticeBean.setDiscuss(notice.isDiscuss());
        groupNoticeBean.setMsgType(notice.getType().ordinal());
        groupNoticeBean.setGroupId(notice.getGroupId());
        groupNoticeBean.setGroupName(notice.getGroupName());
        groupNoticeBean.setDateCreate(notice.getDateCreated());
        groupNoticeBean.setSender(notice.getSender());
        groupNoticeBean.setMsgId(notice.getMsgId());
    }

    /**
     * 修改群组信息
     *
     * @param notice
     * @param groupNoticeBean
     * @param state
     */
    private static void dealModifyGroupNotice(ECGroupNoticeMessage notice, IMGroupNoticeBean groupNoticeBean, int state) {
        // MODIFY_GROUP notice: group information was edited.
        ECModifyGroupMsg modifyGroupMsg = (ECModifyGroupMsg) notice;
        // 修改群组信息
        groupNoticeBean.setMember(modifyGroupMsg.getMember());
        // The description of the change goes into the declared field, and the confirm field takes
        // the state passed in, which dealGroupNotice always sets to 1. No nickname is set.
        groupNoticeBean.setDeclared(modifyGroupMsg.getModifyDoc());
        groupNoticeBean.setSender(modifyGroupMsg.getSender());
        groupNoticeBean.setConfirm(state);
        groupNoticeBean.setDateCreate(modifyGroupMsg.getDateCreated());
        groupNoticeBean.setGroupId(modifyGroupMsg.getGroupId());
        groupNoticeBean.setGroupName(modifyGroupMsg.getGroupName());
        groupNoticeBean.setDiscuss(modifyGroupMsg.isDiscuss());
        groupNoticeBean.setMsgType(modifyGroupMsg.getType().ordinal());
        groupNoticeBean.setGroupId(modifyGroupMsg.getGroupId());
        groupNoticeBean.setGroupName(modifyGroupMsg.getGroupName());
        groupNoticeBean.setDateCreate(modifyGroupMsg.getDateCreated());
        groupNoticeBean.setMsgId(modifyGroupMsg.getMsgId());
    }

}
