/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im;

/** The sender revoked a message. */
public class ECMessageRevokeNotify extends ECMessageNotify {
    private final String revoker;

    public ECMessageRevokeNotify(String revoker, String sessionId, String msgId, String dateCreated) {
        super(NotifyType.REVOKE, sessionId, msgId, dateCreated);
        this.revoker = revoker;
    }

    public String getRevoker() {
        return revoker;
    }
}
