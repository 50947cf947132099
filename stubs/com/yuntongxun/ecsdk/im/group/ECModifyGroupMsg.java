/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

public class ECModifyGroupMsg extends ECGroupNoticeMessage {
    private String member;
    private String modifyDoc;

    public ECModifyGroupMsg(String member, String modifyDoc) {
        super(ECGroupMessageType.MODIFY_GROUP);
        this.member = member;
        this.modifyDoc = modifyDoc;
    }

    public String getMember() {
        return member;
    }

    public String getModifyDoc() {
        return modifyDoc;
    }
}
