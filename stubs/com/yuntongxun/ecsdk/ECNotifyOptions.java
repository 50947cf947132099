/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk;

/** The SDK's own notification options; the stand-in shows no notifications of its own. */
public class ECNotifyOptions {
    public void setNewMsgNotify(boolean notify) {
    }

    public void setSmallIcon(int icon) {
    }

    public void setSilenceEnable(boolean enable) {
    }

    public void setSilenceTime(int startHour, int startMinute, int endHour, int endMinute) {
    }

    public void enableShake(boolean shake) {
    }

    public void enableSound(boolean sound) {
    }
}
