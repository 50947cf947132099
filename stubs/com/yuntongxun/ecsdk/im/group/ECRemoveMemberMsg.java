/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

public class ECRemoveMemberMsg extends MemberNoticeMessage {
    public ECRemoveMemberMsg(String member, String nickName) {
        super(ECGroupMessageType.REMOVE_MEMBER, member, nickName);
    }
}
