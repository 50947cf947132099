/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

/** The answer to a request or invitation: confirm 2 agreed, 1 refused. */
public class ECReplyJoinGroupMsg extends MemberNoticeMessage {
    private final String admin;
    private final int confirm;

    public ECReplyJoinGroupMsg(String admin, String member, String nickName, int confirm) {
        super(ECGroupMessageType.REPLY_JOIN, member, nickName);
        this.admin = admin;
        this.confirm = confirm;
    }

    public String getAdmin() {
        return admin;
    }

    public int getConfirm() {
        return confirm;
    }
}
