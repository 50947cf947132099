/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

/** A notice about one member, whose nickname the app may fill in. */
abstract class MemberNoticeMessage extends ECGroupNoticeMessage {
    private final String member;
    private String nickName;

    MemberNoticeMessage(ECGroupMessageType type, String member, String nickName) {
        super(type);
        this.member = member;
        this.nickName = nickName;
    }

    public String getMember() {
        return member;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
