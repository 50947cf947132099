/*
 * Handles the two actions a new-message notification sends. A click brings KYMH to the front and
 * passes on the session id; a cancel is only logged.
 */
package com.galralix.ksbm.plugin.imManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galralix.ksbm.KYMH;

/**
 * 新消息通知的点击与清除：点击时把应用带到前台
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("notification_clicked".equals(action)) {
            Intent front = new Intent(context, KYMH.class);
            // NEW_TASK is needed because startActivity is called from a receiver context rather
            // than an activity; REORDER_TO_FRONT brings an existing KYMH instance forward instead
            // of stacking another one.
            front.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The extra key is spelled the same on both sides, so the activity must read
            // "nofification_sessionId" exactly; a missing extra is passed on as null.
            front.putExtra("nofification_sessionId", intent.getStringExtra("nofification_sessionId"));
            context.startActivity(front);
        } else if ("notification_cancelled".equals(action)) {
            Log.i("NotificationReceiver", "notification cancelled");
        }
    }
}
