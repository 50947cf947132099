/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

public class ECDismissGroupMsg extends ECGroupNoticeMessage {
    private String admin;
    private String nickname;

    public ECDismissGroupMsg(String admin, String nickname) {
        super(ECGroupMessageType.DISMISS);
        this.admin = admin;
        this.nickname = nickname;
    }

    public String getAdmin() {
        return admin;
    }

    public String getNickname() {
        return nickname;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
