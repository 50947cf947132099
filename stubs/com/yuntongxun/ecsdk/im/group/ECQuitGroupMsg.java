/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

public class ECQuitGroupMsg extends ECGroupNoticeMessage {
    private String member;
    private String nickName;

    public ECQuitGroupMsg(String member, String nickName) {
        super(ECGroupMessageType.QUIT);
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
