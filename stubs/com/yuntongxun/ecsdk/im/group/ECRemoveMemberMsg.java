/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

public class ECRemoveMemberMsg extends ECGroupNoticeMessage {
    private String member;
    private String nickName;

    public ECRemoveMemberMsg(String member, String nickName) {
        super(ECGroupMessageType.REMOVE_MEMBER);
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
