/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

public class ECChangeMemberRoleMsg extends ECGroupNoticeMessage {
    private String roleMsg;

    public ECChangeMemberRoleMsg(String roleMsg) {
        super(ECGroupMessageType.CHANGE_MEMBER_ROLE);
        this.roleMsg = roleMsg;
    }

    public String getRoleMsg() {
        return roleMsg;
    }
}
