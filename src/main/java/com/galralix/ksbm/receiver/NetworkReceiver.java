/*
 * Forwards every connectivity broadcast to the IRecevier as one boolean from
 * NetUtil.isNetworkAvailable. The previous state is not kept, so the callback can fire again with
 * the same value.
 */
package com.galralix.ksbm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.galralix.ksbm.interfaces.IRecevier;
import com.galralix.ksbm.utils.NetUtil;

/**
 * @desc 网络状态变化广播
 */
public class NetworkReceiver extends BroadcastReceiver {
    private final IRecevier recevier;

    public NetworkReceiver(IRecevier recevier) {
        this.recevier = recevier;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            recevier.onNetStateChanged(NetUtil.isNetworkAvailable(context));
        }
    }
}
