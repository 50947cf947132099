/*
 * Turns system-dialog-close broadcasts into home key events for the IRecevier given at
 * construction. A "reason" extra of "homekey" is reported as a short press, and "recentapps" as a
 * long press.
 */
package com.galralix.ksbm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galralix.ksbm.interfaces.IRecevier;
import com.galralix.ksbm.model.EnumType;

/**
 * @desc Home 键广播：短按 homekey，长按 recentapps
 */
public class HomeKeyPressReceiver extends BroadcastReceiver {
    private static final String KEY_REASON = "reason";
    private static final String REASON_HOME_KEY = "homekey";
    private static final String REASON_RECENT_APPS = "recentapps";

    private final IRecevier recevier;

    public HomeKeyPressReceiver(IRecevier recevier) {
        this.recevier = recevier;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the receiver is registered for more actions, anything other than
        // ACTION_CLOSE_SYSTEM_DIALOGS is ignored here.
        if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        String reason = intent.getStringExtra(KEY_REASON);
        // Any other reason, or a missing one, falls through both checks and nothing is reported;
        // equals is called on the constant, so a null extra does not throw.
        if (REASON_HOME_KEY.equals(reason)) {
            recevier.onHomeKeyPressed(EnumType.HOME_KEY_TYPE.shortPress);
        } else if (REASON_RECENT_APPS.equals(reason)) {
            recevier.onHomeKeyPressed(EnumType.HOME_KEY_TYPE.longPress);
        }
    }
}
