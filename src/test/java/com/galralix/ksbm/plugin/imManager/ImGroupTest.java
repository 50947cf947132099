/*
 * Each test drives the page's callIMFunction bridge through ImPage and then checks the result
 * directly in IMService: group details, member lists, and the notices the second account received.
 * setUp builds the page harness, which resets the service. It then adds the peer account and logs
 * in as ME, so every test starts with one logged-in page user and one peer. Groups come either
 * from the page (create) or from the peer's side of the service (peerGroup). isMember and
 * lastNotice read the outcome back without going through the page. tearDown releases the kit and
 * closes the page, so no notification manager or page outlives a test.
 */
package com.galralix.ksbm.plugin.imManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.galralix.ksbm.MainLooper;
import com.galralix.ksbm.Page;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECGroupMember;
import com.yuntongxun.ecsdk.im.group.ECChangeAdminMsg;
import com.yuntongxun.ecsdk.im.group.ECDismissGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;
import com.yuntongxun.ecsdk.im.group.ECModifyGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECQuitGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECRemoveMemberMsg;
import com.yuntongxun.ecsdk.im.group.ECReplyInviteGroupMsg;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import imservice.IMService;

/** Groups as the page manages them, with a peer as the other member. */
@RunWith(RobolectricTestRunner.class)
public class ImGroupTest {
    /**
     * The harness for this test's page, rebuilt in every setUp.
     */
    private ImPage im;
    /**
     * The second account, created after ImPage resets the service; it owns peerGroup groups and
     * joins or receives notices for ME's groups.
     */
    private IMService.Peer peer;

    @Before
    public void setUp() throws Exception {
        im = new ImPage();
        peer = im.service.peer("peer_user", "pw");
        im.login(ImPage.PASSWORD);
        // Login must report "sOK" before any group call. result reads the page's current
        // callbackId, which login's call has just set.
        assertEquals("sOK", Page.payload(im.result(im.page.callbackId)));
    }

    @After
    public void tearDown() {
        im.close();
    }

    /**
     * The permission goes in as an enum name such as "NEED_AUTH", and the returned JSON carries it
     * as an ordinal. The declaration and NORMAL scope are fixed, so tests vary only the name, the
     * permission and whether it is a discussion.
     */
    private JSONObject create(String name, String permission, boolean discuss) throws Exception {
        return new JSONObject(im.callForPayload("createGroup", new JSONObject().put("groupName", name)
                .put("groupDeclare", "declare").put("groupPermission", permission).put("groupScope", "NORMAL")
                .put("isDiscuss", discuss)));
    }

    /**
     * The group is created in the service under the peer's account, bypassing the page, so the
     * peer owns it and ME is not a member until it joins or is invited.
     */
    private String peerGroup(ECGroup.Permission permission) {
        ECGroup g = new ECGroup();
        g.setName("peer's");
        g.setPermission(permission);
        return im.service.createGroup(peer.account, g).value.getGroupId();
    }

    /**
     * Compares VoIP accounts exactly against the service's current member list, so it reflects
     * joins, refusals and deletions immediately.
     */
    private boolean isMember(String groupId, String account) {
        return im.service.members(groupId).value.stream().anyMatch(m -> m.getVoipAccount().equals(account));
    }

    /**
     * Takes the newest notice the peer received and casts it. A different notice type throws
     * ClassCastException, and an empty list asks for index -1 and throws. Callers therefore use it
     * only right after an action that notifies the peer.
     */
    private <T extends ECGroupNoticeMessage> T lastNotice(Class<T> type) {
        ECGroupNoticeMessage last = peer.groupNotices.get(peer.groupNotices.size() - 1);
        return type.cast(last);
    }

    @Test
    public void createAndQuery() throws Exception {
        // Three groups are created: this one and the untyped one with isDiscuss false or absent,
        // and one discussion. That makes the "group" query return 2, "discuss" return 1, and no
        // target return all 3.
        JSONObject group = create("运动群", "NEED_AUTH", false);
        String groupId = group.getString("groupId");
        assertTrue(groupId.startsWith("g"));
        assertEquals(ECGroup.Permission.NEED_AUTH.ordinal(), group.getInt("groupPermission"));
        // An empty permission string is accepted when the group is a discussion.
        create("讨论", "", true);
        JSONObject plain = new JSONObject(im.callForPayload("createGroup", new JSONObject().put("groupName", "无类型")
                .put("groupPermission", "AUTO_JOIN")));
        assertEquals("no isDiscuss: a group", "无类型", plain.getString("groupName"));

        assertEquals(2, new JSONArray(im.callForPayload("queryPersonalGroupList", new JSONObject().put("groupTarget", "group"))).length());
        assertEquals(1, new JSONArray(im.callForPayload("queryPersonalGroupList", new JSONObject().put("groupTarget", "discuss"))).length());
        assertEquals(3, new JSONArray(im.callForPayload("queryPersonalGroupList", new JSONObject())).length());
        // With isSearchById the keyword must be the exact id. Without it, "运动" matches part of the
        // name.
        JSONArray byId = new JSONArray(im.callForPayload("searchGroup", new JSONObject().put("keyWords", groupId).put("isSearchById", true)));
        assertEquals("运动群", byId.getJSONObject(0).getString("groupName"));
        assertEquals(groupId, new JSONArray(im.callForPayload("searchGroup", new JSONObject().put("keyWords", "运动")))
                .getJSONObject(0).getString("groupId"));
        assertEquals("运动群", new JSONObject(im.callForPayload("getGroupDetail", new JSONObject().put("groupId", groupId))).getString("groupName"));
        JSONArray members = new JSONArray(im.callForPayload("queryGroupMembers", new JSONObject().put("groupId", groupId)));
        // The creator is listed first with memberRole 1.
        assertEquals(ImPage.ME, members.getJSONObject(0).getString("voipAccount"));
        assertEquals(1, members.getJSONObject(0).getInt("memberRole"));
    }

    @Test
    public void joinAndInviteFlows() throws Exception {
        // NEED_AUTH makes the peer's join a request that waits for ME's decision rather than a
        // membership.
        String mine = create("我的群", "NEED_AUTH", false).getString("groupId");
        assertEquals(IMService.OK, im.service.join(peer.account, mine, "peer申请加入群组"));
        // An always-true condition with a zero timeout just lets queued main-looper work run once,
        // so the notification for the join request has been posted before it is counted.
        MainLooper.idleUntil(() -> true, 0);
        assertEquals("a group notice notifies", 1, shadowOf(ImPage.notifications()).getAllNotifications().size());
        // askType 2 accepts the proposer; below, askType 1 refuses, and the other account stays
        // out.
        JSONObject ack = new JSONObject(im.callForPayload("dealAskJoinGroupRequest", new JSONObject()
                .put("groupId", mine).put("proposer", peer.account).put("askType", 2)));
        assertEquals(peer.account, ack.getString("member"));
        assertTrue(isMember(mine, peer.account));

        IMService.Peer other = im.service.peer("other_user", "pw");
        im.service.join(other.account, mine, "");
        im.callForPayload("dealAskJoinGroupRequest", new JSONObject().put("groupId", mine).put("proposer", other.account).put("askType", 1));
        assertFalse(isMember(mine, other.account));

        // An AUTO_JOIN group admits ME at once on applyJoinGroup, with no owner decision.
        String open = peerGroup(ECGroup.Permission.AUTO_JOIN);
        assertEquals("sOK", im.callForPayload("applyJoinGroup", new JSONObject().put("groupId", open).put("permission", "AUTO_JOIN")));
        assertTrue(isMember(open, ImPage.ME));

        // isConfirm false pulls the member in directly. With isConfirm true the invitee stays out
        // until the service records its acceptance through ackInvite.
        im.callForPayload("inviteJoinGroup", new JSONObject().put("groupId", mine).put("members", other.account).put("isConfirm", false));
        assertTrue("pulled in", isMember(mine, other.account));
        IMService.Peer third = im.service.peer("third_user", "pw");
        im.callForPayload("inviteJoinGroup", new JSONObject().put("groupId", mine).put("members", third.account).put("isConfirm", true));
        assertFalse("asked first", isMember(mine, third.account));
        assertEquals(IMService.OK, im.service.ackInvite(third.account, mine, ImPage.ME, true));
        assertTrue(isMember(mine, third.account));

        String invited = peerGroup(ECGroup.Permission.PRIVATE);
        // The peer invites ME with confirmation required. The page's askType 2 answer makes ME a
        // member and sends the peer a reply notice whose confirm is 2.
        im.service.invite(peer.account, invited, "", new String[] {ImPage.ME}, true);
        im.callForPayload("dealInviteJoinGroupRequest", new JSONObject().put("groupId", invited).put("inviter", peer.account).put("askType", 2));
        assertTrue(isMember(invited, ImPage.ME));
        assertEquals(2, lastNotice(ECReplyInviteGroupMsg.class).getConfirm());
    }

    @Test
    public void memberManagement() throws Exception {
        // AUTO_JOIN, so the peer's join below makes it a member without any page action.
        String mine = create("我的群", "AUTO_JOIN", false).getString("groupId");
        im.service.join(peer.account, mine, "");
        assertEquals("sOK", im.callForPayload("forbidGroupMemberSpeak", new JSONObject().put("groupId", mine).put("member", peer.account).put("isBan", true)));
        ECMessage banned = ECMessage.createECMessage(ECMessage.Type.TXT);
        banned.setBody(new com.yuntongxun.ecsdk.im.ECTextMessageBody("hi"));
        banned.setTo(mine);
        // Once banned, the peer's text message to the group is refused by the service with BANNED
        // rather than delivered.
        assertEquals(IMService.BANNED, im.service.send(peer.account, banned));

        JSONObject card = new JSONObject(im.callForPayload("modifyGroupMember", new JSONObject().put("groupId", mine)
                .put("member", peer.account).put("displayName", "老王").put("sex", 1).put("remark", "r").put("tel", "123")));
        assertEquals("老王", card.getString("displayName"));
        // Index 1 is the peer, because the creator is listed first.
        ECGroupMember stored = im.service.members(mine).value.get(1);
        assertEquals("老王", stored.getDisplayName());

        // Deleting the member both removes it from the list and sends the peer a removal notice
        // naming it.
        assertEquals("sOK", im.callForPayload("deleteGroupMember", new JSONObject().put("groupId", mine).put("member", peer.account)));
        assertFalse(isMember(mine, peer.account));
        assertEquals(peer.account, lastNotice(ECRemoveMemberMsg.class).getMember());
    }

    @Test
    public void modifyNamesTheGroupItChanges() throws Exception {
        String mine = create("旧名", "AUTO_JOIN", false).getString("groupId");
        im.service.join(peer.account, mine, "");
        // The request carries no permission, and the stored permission stays AUTO_JOIN, as the
        // assertion below checks. Only the name and declaration change.
        JSONObject changed = new JSONObject(im.callForPayload("modifyGroupInfo", new JSONObject().put("groupId", mine)
                .put("groupName", "新名").put("groupDeclare", "新公告").put("isDiscuss", false)));
        assertEquals("新名", changed.getString("groupName"));
        assertEquals("新名", im.service.detail(mine).value.getName());
        assertEquals(ECGroup.Permission.AUTO_JOIN, im.service.detail(mine).value.getPermission());
        // The peer, as a member, gets a modify notice whose document includes the new declaration.
        assertTrue(lastNotice(ECModifyGroupMsg.class).getModifyDoc().contains("新公告"));
    }

    @Test
    public void quitAndDisband() throws Exception {
        String theirs = peerGroup(ECGroup.Permission.AUTO_JOIN);
        // ME must join the peer's group first, because quitGroup on a group ME is not in is
        // refused, as the last test shows.
        im.callForPayload("applyJoinGroup", new JSONObject().put("groupId", theirs));
        assertEquals("sOK", im.callForPayload("quitGroup", new JSONObject().put("groupId", theirs)));
        assertFalse(isMember(theirs, ImPage.ME));
        assertEquals(ImPage.ME, lastNotice(ECQuitGroupMsg.class).getMember());

        String mine = create("我的群", "AUTO_JOIN", false).getString("groupId");
        im.service.join(peer.account, mine, "");
        // The peer is joined first so there is a member to notify. After disbanding, the service
        // no longer finds the group and answers NO_GROUP.
        assertEquals("sOK", im.callForPayload("disbandGroup", new JSONObject().put("groupId", mine)));
        assertEquals(mine, lastNotice(ECDismissGroupMsg.class).getGroupId());
        assertEquals(IMService.NO_GROUP, im.service.detail(mine).code);
    }

    @Test
    public void refusedOperationsGiveThePageTheCode() throws Exception {
        // A refusal reaches the page as "n" followed by the service code. "g0" is an id no test
        // created.
        assertEquals("n" + IMService.NO_GROUP, im.callForPayload("getGroupDetail", new JSONObject().put("groupId", "g0")));
        String theirs = peerGroup(ECGroup.Permission.AUTO_JOIN);
        // ME never joined, so quitting fails with NOT_MEMBER. Disbanding a group ME does not own
        // fails with NO_PERMISSION.
        assertEquals("n" + IMService.NOT_MEMBER, im.callForPayload("quitGroup", new JSONObject().put("groupId", theirs)));
        assertEquals("n" + IMService.NO_PERMISSION, im.callForPayload("disbandGroup", new JSONObject().put("groupId", theirs)));
    }

    @Test
    public void anAdminChangeNotifiesUnderItsGroupWithTheMembersName() throws Exception {
        String mine = create("我的群", "AUTO_JOIN", false).getString("groupId");
        // The admin-change notice is handed straight to the helper, not routed through the
        // service. The notification's title is the member's display name, and its content intent
        // carries the group id under the key "nofification_sessionId".
        IMGroupNoticeHelper.dealGroupNotice(new ECChangeAdminMsg(peer.account, "老王")
                .about(mine, "我的群", false, mine, "notice1", "2026-12-15 10:00:00"));
        Notification shown = shadowOf(ImPage.notifications()).getAllNotifications().get(0);
        assertEquals("老王", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(mine, shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("nofification_sessionId"));
    }
}
