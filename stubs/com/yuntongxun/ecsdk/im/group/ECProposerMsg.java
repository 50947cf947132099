/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

public class ECProposerMsg extends ECGroupNoticeMessage {
    private String proposer;
    private String nickName;
    private String declared;

    public ECProposerMsg(String proposer, String nickName, String declared) {
        super(ECGroupMessageType.PROPOSE);
        this.proposer = proposer;
        this.nickName = nickName;
        this.declared = declared;
    }

    public String getProposer() {
        return proposer;
    }

    public String getNickName() {
        return nickName;
    }

    public String getDeclared() {
        return declared;
    }
}
