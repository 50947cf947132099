/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.util.List;

/** Incoming messages, offline messages at login, notices. */
public interface OnChatReceiveListener {
    void OnReceivedMessage(ECMessage msg);

    void onOfflineMessageCount(int count);

    /** -1 pulls every offline message, 0 none. */
    int onGetOfflineMessage();

    void onReceiveOfflineMessage(List<ECMessage> msgs);

    void onReceiveOfflineMessageCompletion();

    void onReceiveDeskMessage(ECMessage msg);

    void onReceiveMessageNotify(ECMessageNotify notify);

    void onServicePersonVersion(int version);

    void onSoftVersion(String version, int mode);

    void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage notice);
}
