/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im;

/** The receiver read a message: the session is the reader's. */
public class ECMessageReadNotify extends ECMessageNotify {
    public ECMessageReadNotify(String sessionId, String msgId, String dateCreated) {
        super(NotifyType.READ, sessionId, msgId, dateCreated);
    }
}
