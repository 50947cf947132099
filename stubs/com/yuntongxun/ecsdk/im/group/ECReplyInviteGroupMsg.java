/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

public class ECReplyInviteGroupMsg extends ECGroupNoticeMessage {
    private String admin;
    private String member;
    private String nickName;
    private int confirm;

    public ECReplyInviteGroupMsg(String admin, String member, String nickName, int confirm) {
        super(ECGroupMessageType.REPLY_INVITE);
        this.admin = admin;
        this.member = member;
        this.nickName = nickName;
        this.confirm = confirm;
    }

    public String getAdmin() {
        return admin;
    }

    public String getMember() {
        return member;
    }

    public String getNickName() {
        return nickName;
    }

    public int getConfirm() {
        return confirm;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
