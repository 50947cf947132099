/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

public class ECInviterMsg extends ECGroupNoticeMessage {
    private String admin;
    private String member;
    private String nickName;
    private String declared;
    private int confirm;

    public ECInviterMsg(String admin, String member, String nickName, String declared, int confirm) {
        super(ECGroupMessageType.INVITE);
        this.admin = admin;
        this.member = member;
        this.nickName = nickName;
        this.declared = declared;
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

    public String getDeclared() {
        return declared;
    }

    public int getConfirm() {
        return confirm;
    }
}
