/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

public class ECQuitGroupMsg extends MemberNoticeMessage {
    public ECQuitGroupMsg(String member, String nickName) {
        super(ECGroupMessageType.QUIT, member, nickName);
    }
}
