/*
 * Posts the new-message notification for the IM plugin and removes it again. A lazily created
 * singleton holds the context. showNewMessageNotification builds click and delete broadcasts to
 * NotificationBroadcastReceiver and picks ticker, title and body text from the sender and message
 * type. It then reads the sound and vibration switches from IMPreferences and passes everything to
 * buildNotification. Each new message is posted under the same id, so it replaces the previous one
 * rather than adding another.
 */
package com.galralix.ksbm.plugin.imManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.galralix.ksbm.R;
import com.yuntongxun.ecsdk.ECMessage;

public class IMNotificationManager {
    private static final String TAG = "IMNotificationManager";

    /**
     * Created on the first getInstance call from IMAppManager's context and reused after that.
     */
    private static IMNotificationManager notifyInstance;
    //聊天的ID
    public static final int NOTIFY_ID_PUSHCONTENT = 0x23;
    public static final int NOTICE_MSG_TYPE = 1000;


    private Context mContext;

    private IMNotificationManager(Context context) {
        this.mContext = context;
    }

    public static IMNotificationManager getInstance() {

        if (notifyInstance == null) {
            notifyInstance = new IMNotificationManager(IMAppManager.getContext());
        }
        return notifyInstance;
    }

    /**
     * 强制取消通知
     */
    public final void forceCancelNotification() {
        // Clears both id 0 and NOTIFY_ID_PUSHCONTENT (35); showNewMessageNotification posts under
        // 35.
        cancel();
        NotificationManager notificationManager = (NotificationManager) IMAppManager
                .getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFY_ID_PUSHCONTENT);
        }
    }

    private void cancel() {
        final NotificationManager manager = (NotificationManager) IMAppManager.getContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(0);
        }

    }

    /**
     * 显示新的消息提醒
     *
     * @param msgContent 新消息体的通知内容  可以是语音  图片
     * @param fromUser   来自于哪一个用户
     * @param sessionId  哪一个会话的消息
     */
    public void showNewMessageNotification(Context context, String msgContent, String fromUser, String sessionId, int lastMsgType) {
        // lastMsgType is compared with ECMessage.Type ordinals and NOTICE_MSG_TYPE; other values
        // get the app label as ticker and the raw msgContent as body. The context argument
        // supplies the title and body, while mContext supplies the ticker, the intents and the
        // system service.
        Log.i(TAG, "显示新的通知消息:  pushContent： " + msgContent + ", fromUserName: " + fromUser + " ,sessionId: " + sessionId + " ,msgType: " + lastMsgType);


        // 点击跳转时发出的广播
        Intent intentClick = new Intent(mContext, NotificationBroadcastReceiver.class);
        intentClick.setAction("notification_clicked");
        // The receiver tells a click (type 1) from a dismissal (type 2). The click intent also
        // carries the sender, session and message type as extras.
        intentClick.putExtra("type", 1);
        intentClick.putExtra("nofification_type", "pushcontent_notification");
        intentClick.putExtra("nofification_isMutiTalker", true);
        intentClick.putExtra("nofification_fromUserName", fromUser);
        intentClick.putExtra("nofification_sessionId", sessionId);
        intentClick.putExtra("nofification_lastMsgType", lastMsgType);
        // 设置整个栈
        intentClick.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentClick.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Both PendingIntents use request code NOTIFY_ID_PUSHCONTENT, and only their different
        // actions keep them distinct. FLAG_ONE_SHOT lets each one fire only once, and
        // FLAG_UPDATE_CURRENT gives a pending click the newest message's extras.
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(mContext, NOTIFY_ID_PUSHCONTENT,
                intentClick, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // 清除消息、数据时的广播
        Intent intentCancel = new Intent(mContext, NotificationBroadcastReceiver.class);
        intentCancel.setAction("notification_cancelled");
        intentCancel.putExtra("type", 2);
        PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(
                mContext, NOTIFY_ID_PUSHCONTENT, intentCancel, PendingIntent.FLAG_ONE_SHOT);


        // 通知显示的消息
        String tickerText = getTickerText(mContext, fromUser, lastMsgType);
        String contentTitle = getContentTitle(context, fromUser);
        String contentText = getContentText(context, msgContent, lastMsgType);

        final SharedPreferences mPreferences = IMPreferences.getSharedPreferences();
        // Both switches default to true when never set, which gives sound and vibration together.
        boolean flagVibrate = mPreferences.getBoolean(IMPreferenceSettings.SETTINGS_NEW_MSG_SHAKE.getId(), true);
        boolean flagSound = mPreferences.getBoolean(IMPreferenceSettings.SETTINGS_NEW_MSG_SOUND.getId(), true);
        boolean onlyVibration = false;
        int defaults = Notification.DEFAULT_LIGHTS;

        // The four branches cover every combination, so the initial DEFAULT_LIGHTS is always
        // replaced, and -1 sets every default bit. With onlyVibration set, buildNotification keeps
        // only the vibrate bit: vibrate-only stays DEFAULT_VIBRATE (2), while neither switch ends
        // as DEFAULT_LIGHTS (4) & 2 = 0, so no default sound, vibration or light applies.
        if (flagSound && flagVibrate) {
            defaults = -1;
            onlyVibration = false;
        } else if (flagSound && !flagVibrate) {
            defaults = Notification.DEFAULT_SOUND;
            onlyVibration = false;
        } else if (!flagSound && flagVibrate) {
            defaults = Notification.DEFAULT_VIBRATE;
            onlyVibration = true;
        } else if (!flagSound && !flagVibrate) {
            defaults = Notification.DEFAULT_LIGHTS;
            onlyVibration = true;
        }

        Notification notification = buildNotification(context, R.drawable.icon,
                defaults, onlyVibration, tickerText, contentTitle, contentText,
                null, pendingIntentClick, pendingIntentCancel);

        // FLAG_AUTO_CANCEL removes the notification from the shade when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing id 35 replaces any earlier new-message notification instead of showing a second
        // one.
        mNotificationManager.notify(NOTIFY_ID_PUSHCONTENT, notification);

    }

    private String getTickerText(Context mContext, String name, int msgType) {
        // A null sender falls back to a fixed placeholder name in the formatted ticker.
        if (null == name) {
            name = "示例应用";
        }
        String text = null;
        if (msgType == ECMessage.Type.TXT.ordinal()) {
            text = mContext.getResources().getString(R.string.notification_fmt_one_txttype, name);

        } else if (msgType == ECMessage.Type.IMAGE.ordinal()) {
            text = mContext.getResources().getString(R.string.notification_fmt_one_imgtype, name);

        } else if (msgType == ECMessage.Type.VOICE.ordinal()) {
            text = mContext.getResources().getString(R.string.notification_fmt_one_voicetype, name);

        } else if (msgType == ECMessage.Type.FILE.ordinal()) {
            text = mContext.getResources().getString(R.string.notification_fmt_one_filetype, name);

        } else if (msgType == NOTICE_MSG_TYPE) {
            text = mContext.getResources().getString(R.string.str_system_message_group_notice);
        } else {
            // Types not matched above, besides the notice type, use the application label as
            // ticker text.
            text = mContext.getPackageManager().getApplicationLabel(mContext.getApplicationInfo()).toString();
        }
        return text;
    }

    private String getContentTitle(Context context, String name) {
        // A null sender falls back to the app_name string.
        String contentTitle = (null == name) ? context.getString(R.string.app_name) : name;
        return contentTitle;
    }

    private String getContentText(Context context, String text, int msgType) {
        // Text messages and any unmatched type, including NOTICE_MSG_TYPE, keep the pushed text.
        // File, voice and image messages get fixed labels instead.
        if (msgType == ECMessage.Type.TXT.ordinal()) {
            // 文本消息直接显示推送内容
        } else if (msgType == ECMessage.Type.FILE.ordinal()) {
            text = context.getResources().getString(R.string.app_file);
        } else if (msgType == ECMessage.Type.VOICE.ordinal()) {
            text = context.getResources().getString(R.string.app_voice);
        } else if (msgType == ECMessage.Type.IMAGE.ordinal()) {
            text = context.getResources().getString(R.string.app_pic);
        }

        return text;
    }


    public static Notification buildNotification(Context context, int smallIcon,
                                                 int defaults, boolean flagOnlyVibration, String tickerText,
                                                 String contentTitle, String contentText, Bitmap largeIcon,
                                                 PendingIntent intent, PendingIntent pendingIntentCancel) {
        Notification.Builder builder = new Notification.Builder(context);
        // Green LED, 300 ms on and 1000 ms off. The builder setters return the builder, so the
        // calls chain.
        builder.setLights(0xff00ff00, 300, 1000)
                .setSmallIcon(smallIcon)
                .setTicker(tickerText)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setDeleteIntent(pendingIntentCancel)
                .setContentIntent(intent);
        // Keeps only the vibrate bit: 2 stays 2, 4 becomes 0, and -1 becomes 2.
        if (flagOnlyVibration) {
            defaults = defaults & Notification.DEFAULT_VIBRATE;
        }
        Log.i("TAG", "defaults flag " + defaults);
        builder.setDefaults(defaults);

        // Optional. showNewMessageNotification passes null, so its notifications have no large
        // icon.
        if (null != largeIcon) {
            builder.setLargeIcon(largeIcon);
        }

        return builder.build();
    }
}
