/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im;

/** A notice about a message that was sent earlier. */
public class ECMessageNotify {
    public enum NotifyType {
        NONE, READ, REVOKE
    }

    private final NotifyType notifyType;
    private final String sessionId;
    private final String msgId;
    private final String dateCreated;

    protected ECMessageNotify(NotifyType notifyType, String sessionId, String msgId, String dateCreated) {
        this.notifyType = notifyType;
        this.sessionId = sessionId;
        this.msgId = msgId;
        this.dateCreated = dateCreated;
    }

    public NotifyType getNotifyType() {
        return notifyType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getDateCreated() {
        return dateCreated;
    }
}
