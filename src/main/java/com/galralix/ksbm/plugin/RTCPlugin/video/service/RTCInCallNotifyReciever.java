/*
 * Turns an incoming call broadcast into the incoming video call screen by way of a started
 * service. The receiver copies every extra of the broadcast into an intent for the nested service,
 * tagged with a call operation code. The service checks that code, opens RTCVideoInActivity in a
 * new task with the same extras, then stops itself for that start request.
 */
package com.galralix.ksbm.plugin.RTCPlugin.video.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.galralix.ksbm.plugin.RTCPlugin.video.RTCVideoInActivity;

public class RTCInCallNotifyReciever  extends BroadcastReceiver {

    public static final int EVENT_TYPE_CALL = 1;
    public static final String ACTIVITY_TAG = "YuntxNotifyReceiver";
    public static final String SERVICE_OPT_CODE = "service_opt_code";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(ACTIVITY_TAG , ACTIVITY_TAG+"  onCallArrived....");
        // Must be set before buildServiceAction runs, because that method builds its intent from
        // this context.
        mContext = context;
        Intent reIntent = buildServiceAction(EVENT_TYPE_CALL);
        // Copies all broadcast extras so the activity receives the call data unchanged.
        reIntent.putExtras(intent);
        context.startService(reIntent);
    }

    private Context mContext;

    /**
     * Builds an explicit intent for NotifyService that carries the operation code under
     * SERVICE_OPT_CODE, using the context stored by onReceive.
     */
    public Intent buildServiceAction(int event) {
        Log.v(ACTIVITY_TAG , ACTIVITY_TAG+"  buildServiceAction....");
        Intent invokeIntent = new Intent(mContext, NotifyService.class);
        invokeIntent.putExtra(SERVICE_OPT_CODE, event);
        return invokeIntent;
    }

    public static class NotifyService extends Service {

        public final static String TAG = "ECSDK_Demo.NotifyService";

        @Override
        public IBinder onBind(Intent intent) {
            Log.v(ACTIVITY_TAG , "IBinder");
            // Binding is not supported; the service is only started.
            return null;
        }

        private void receiveImp(Intent receiveIntent) {
            if(receiveIntent == null) {
                Log.v(ACTIVITY_TAG , "receiveImp receiveIntent == null");
                return ;
            }
            Log.v(ACTIVITY_TAG , "intent:action" + receiveIntent.getAction());
            // A missing code reads as 0, so intents without one are dropped here.
            int opCode = receiveIntent.getIntExtra(SERVICE_OPT_CODE, 0);
            if (opCode == 0) {
                Log.v(ACTIVITY_TAG , "receiveImp invalid opcode.");
                return ;
            }
            switch (opCode) {
                case EVENT_TYPE_CALL:
                    Log.v(ACTIVITY_TAG , "receive call event");
                    Intent intent = new Intent(NotifyService.this, RTCVideoInActivity.class);
                    // Starting an activity from a service context requires a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtras(receiveIntent);
                    startActivity(intent);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onStart(Intent intent, int startId) {
            super.onStart(intent, startId);
            // From API 5 on, onStartCommand handles the intent and its super call invokes onStart,
            // so this guard keeps each intent from being handled twice.
            if (Build.VERSION.SDK_INT < 5 ) {
                receiveImp(intent);
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.v(ACTIVITY_TAG , String.format("onStartCommand flags :%d startId :%d intent %s", flags, startId, (intent != null ? intent.toString() : "null")));
            receiveImp(intent);
            // Stops only for this startId, so the service keeps running if a newer start request
            // arrived meanwhile.
            stopSelf(startId);
            return super.onStartCommand(intent, flags, startId);
        }
    }

}
