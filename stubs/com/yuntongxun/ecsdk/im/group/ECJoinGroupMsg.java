/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

public class ECJoinGroupMsg extends ECGroupNoticeMessage {
    private String member;
    private String nickName;
    private String declared;

    public ECJoinGroupMsg(String member, String nickName, String declared) {
        super(ECGroupMessageType.JOIN);
        this.member = member;
        this.nickName = nickName;
        this.declared = declared;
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
}
