/* Stand-in for Baidu push (a push service): plain, it keeps nothing and shows nothing. */
package com.baidu.android.pushservice;

public class CustomPushNotificationBuilder {
    public CustomPushNotificationBuilder(int layoutId, int iconId, int titleId, int contentId) {
    }

    public void setNotificationFlags(int flags) {
    }

    public void setNotificationDefaults(int defaults) {
    }

    public void setStatusbarIcon(int iconId) {
    }

    public void setLayoutDrawable(int drawableId) {
    }

    public void setNotificationSound(String uri) {
    }
}
