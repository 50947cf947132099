/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.util.ArrayList;
import java.util.List;

import imservice.IMService;

/**
 * The SDK's entry: initialisation, login to the IM service stand-in, listeners. Every callback
 * arrives on the main looper.
 */
public class ECDevice {
    /** Offline messages are handed over in batches of this size. */
    static final int OFFLINE_BATCH = 10;

    public enum ECConnectState {
        CONNECT_FAILED, CONNECTING, CONNECT_SUCCESS
    }

    public enum NotifyMode {
        IN_NOTIFY, NOT_NOTIFY
    }

    public interface InitListener {
        void onInitialized();

        void onError(Exception exception);
    }

    public interface OnECDeviceConnectListener {
        void onConnect();

        void onDisconnect(ECError error);

        void onConnectState(ECConnectState state, ECError error);
    }

    public interface OnLogoutListener {
        void onLogout();
    }

    private static boolean initialized;
    private static OnECDeviceConnectListener connectListener;
    private static OnChatReceiveListener chatListener;
    private static String account;
    private static final ECChatManager CHAT_MANAGER = new ECChatManager();
    private static final ECGroupManager GROUP_MANAGER = new ECGroupManager();

    /** What the service delivers to the logged-in account goes to the chat listener. */
    private static final IMService.Client CLIENT = new IMService.Client() {
        @Override
        public void onMessage(final ECMessage msg) {
            post(() -> {
                if (chatListener != null) {
                    chatListener.OnReceivedMessage(msg);
                }
            });
        }

        @Override
        public void onNotify(final ECMessageNotify notify) {
            post(() -> {
                if (chatListener != null) {
                    chatListener.onReceiveMessageNotify(notify);
                }
            });
        }

        @Override
        public void onGroupNotice(final ECGroupNoticeMessage notice) {
            post(() -> {
                if (chatListener != null) {
                    chatListener.OnReceiveGroupNoticeMessage(notice);
                }
            });
        }
    };

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The logged-in account, or null. */
    static String account() {
        return account;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initial(Context context, final InitListener listener) {
        initialized = true;
        post(listener::onInitialized);
    }

    public static void setNotifyOptions(ECNotifyOptions options) {
    }

    public static void setReceiveAllOfflineMsgEnabled(boolean enabled) {
    }

    public static void setOnDeviceConnectListener(OnECDeviceConnectListener listener) {
        connectListener = listener;
    }

    public static void setOnChatReceiveListener(OnChatReceiveListener listener) {
        chatListener = listener;
    }

    /** Logs in; the connect state follows, then the messages queued while logged out. */
    public static void login(final ECInitParams params) {
        final String userId = params.get("userId");
        final boolean checkPassword = params.getInitParams().get("authType") == ECInitParams.LoginAuthType.PASSWORD_AUTH;
        post(() -> {
            int code = params.validate()
                    ? IMService.get().login(userId, params.get("pwd"), checkPassword, CLIENT) : IMService.LOGIN_FAILED;
            if (connectListener != null) {
                connectListener.onConnectState(ECConnectState.CONNECTING, new ECError(200));
            }
            if (code != IMService.OK) {
                if (connectListener != null) {
                    connectListener.onConnectState(ECConnectState.CONNECT_FAILED, new ECError(code));
                }
                return;
            }
            account = userId;
            if (connectListener != null) {
                connectListener.onConnect();
                connectListener.onConnectState(ECConnectState.CONNECT_SUCCESS, new ECError(200));
            }
            deliverOffline();
        });
    }

    private static void deliverOffline() {
        int count = IMService.get().offlineCount(account);
        if (count == 0 || chatListener == null) {
            return;
        }
        chatListener.onOfflineMessageCount(count);
        if (chatListener.onGetOfflineMessage() != 0) {
            List<ECMessage> all = IMService.get().takeOffline(account);
            for (int i = 0; i < all.size(); i += OFFLINE_BATCH) {
                chatListener.onReceiveOfflineMessage(new ArrayList<>(all.subList(i, Math.min(all.size(), i + OFFLINE_BATCH))));
            }
        }
        chatListener.onReceiveOfflineMessageCompletion();
    }

    public static void setPersonInfo(final PersonInfo info, final ECChatManager.OnSetPersonInfoListener listener) {
        final String who = account;
        post(() -> {
            IMService.get().setNickName(who, info.getNickName());
            listener.onSetPersonInfoComplete(new ECError(who == null ? IMService.NOT_LOGGED_IN : 200), 1);
        });
    }

    public static void logout(NotifyMode mode, final OnLogoutListener listener) {
        IMService.get().logout(account);
        account = null;
        post(listener::onLogout);
    }

    public static void unInitial() {
        initialized = false;
        connectListener = null;
        chatListener = null;
    }

    /** Null until the SDK is initialised. */
    public static ECChatManager getECChatManager() {
        return initialized ? CHAT_MANAGER : null;
    }

    public static ECGroupManager getECGroupManager() {
        return initialized ? GROUP_MANAGER : null;
    }
}
