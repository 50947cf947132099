/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

public class ECChangeAdminMsg extends MemberNoticeMessage {
    public ECChangeAdminMsg(String member, String nickName) {
        super(ECGroupMessageType.CHANGE_ADMIN, member, nickName);
    }
}
