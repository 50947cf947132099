/*
 * Cordova plugin that bridges JavaScript calls to a real-time video client. execute dispatches on
 * the action string: log in, open the outgoing video screen, log out, or register a long-lived
 * callback for incoming messages. Login first requests whichever of four runtime permissions are
 * not yet held and then continues in onRequestPermissionResult, so the user id and callback are
 * kept in fields between the two calls. The Cordova activity and the message callback are static,
 * so other classes can call sendReceiveMessage without a plugin instance.
 */
package com.galralix.ksbm.plugin.RTCPlugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.galralix.ksbm.plugin.RTCPlugin.helper.RTCHelper;
import com.galralix.ksbm.plugin.RTCPlugin.util.RTCConstantUtil;
import com.galralix.ksbm.plugin.RTCPlugin.video.RTCVideoOutActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TyRtc extends CordovaPlugin {
    private final static String TAG = "TYRtc";

    private String loginUserId;
    private CallbackContext loginCallbackContext;

    private static final int LOGIN_PERMISSIONS_REQUEST = 0;
    private static Activity cordovaActivity;
    /**
     * Set by receiveVideoMessage; each new registration replaces the previous one, and messages
     * sent while it is null are dropped.
     */
    private static CallbackContext recieveCallbackContext;

    //自己定义的动作名称
    private static class RTCAction {
        private static final String LOGIN = "login";
        private static final String VIDEO = "video";
        private static final String LOGOUT = "logout";
        private static final String RECEIVEVIDEOMESSAGE = "receiveVideoMessage";
    }


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordovaActivity = cordova.getActivity();
    }

    //需要自己声明的权限说明
    private static final String[] permissions = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Hands RTCHelper the stored user id and callback, then initializes it with the activity and
     * starts login; it runs only once all four permissions are held.
     */
    private void loginRtc() {
        RTCHelper.getInstance().params(loginUserId, loginCallbackContext);
        RTCHelper.getInstance().init(cordovaActivity);
        RTCHelper.getInstance().RestartLogin();
    }

    /**
     * Executes the request.
     * <p>
     * Always returns true.
     *
     * @param action          The action to execute.
     * @param data        JSONArry of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into
     *                        JavaScript.
     * @return True.
     * @throws JSONException data parse
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
            throws JSONException {
        if (RTCAction.LOGIN.equals(action)) { // 登录通讯云接口
            // Only the first argument is read; if it is missing, getString throws JSONException
            // and execute throws with it.
            loginUserId = data.getString(0);
            // 检查权限
            loginCallbackContext = callbackContext;

            // Collects only the permissions still missing, e.g. with CAMERA already granted the
            // request covers the other three.
            List<String> requestPermissions = new ArrayList<String>();
            for (int i = 0; i < permissions.length; i++) {
                if (!PermissionHelper.hasPermission(this, permissions[i])) {
                    requestPermissions.add(permissions[i]);
                }
            }

            int requestPermissionNum = requestPermissions.size();
            String[] perms;
            if (requestPermissionNum > 0) {
                perms = new String[requestPermissionNum];
                for (int i = 0; i < requestPermissionNum; i++) {
                    perms[i] = requestPermissions.get(i);
                }
                // The login then continues in onRequestPermissionResult rather than here.
                PermissionHelper.requestPermissions(this, LOGIN_PERMISSIONS_REQUEST, perms);
            } else {
                loginRtc();
            }
        } else if (RTCAction.VIDEO.equals(action)) {
            try {
                // The arguments and callback are stored statically on the activity class before it
                // starts, because the Intent carries no extras.
                RTCVideoOutActivity.params(data, callbackContext);
                Intent intent = new Intent(cordovaActivity, RTCVideoOutActivity.class);
                cordovaActivity.startActivity(intent);
                // 给上层发消息告诉状态
                callbackContext.success();
            } catch (Exception e) {
                Log.e("发起视频失败:", e.getMessage());
                // Failure goes to this call's callback and through the receiveVideoMessage callback,
                // where it is dropped if that callback was never registered.
                callbackContext.error(RTCConstantUtil.ERROR);
                sendReceiveMessage("{\"status\":\"" + RTCConstantUtil.ERROR + "\"}", false);
            }
        } else if (RTCAction.LOGOUT.equals(action)) {
            // Logout sends no result on callbackContext.
            RTCHelper.getInstance().destroyRtcClient();
        } else if (RTCAction.RECEIVEVIDEOMESSAGE.equals(action)) {
            recieveCallbackContext = callbackContext;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", "initSuccess");
            PluginResult dataResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            // Keeping the callback open lets sendReceiveMessage push repeated results to the same
            // JavaScript handler.
            dataResult.setKeepCallback(true);
            callbackContext.sendPluginResult(dataResult);
        }
        // Unknown actions also return true and get no result.
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A single denial fails the whole login with an error on the stored login callback.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                loginCallbackContext.error("permission denied");
                return;
            }
        }

        // Only the login request code leads on to loginRtc; any other code does nothing.
        if (requestCode == LOGIN_PERMISSIONS_REQUEST) {
            loginRtc();
        }
    }

    /**
     * Wraps msg under the TyMessage key and sends it as OK when result is true and ERROR
     * otherwise, keeping the callback open for later messages.
     */
    public static void sendReceiveMessage(String msg, boolean result) {
        if (recieveCallbackContext != null) {
            JSONObject data = new JSONObject();
            try {
                data.put("TyMessage", msg);
            } catch (JSONException e) {
                Log.e("sendReceiveMessage:", e.getMessage());
                PluginResult dataResult = new PluginResult(PluginResult.Status.ERROR, data);
                dataResult.setKeepCallback(true);
                recieveCallbackContext.sendPluginResult(dataResult);
            }
            PluginResult dataResult = null;
            if (result) {
                dataResult = new PluginResult(PluginResult.Status.OK, data);
            } else {
                dataResult = new PluginResult(PluginResult.Status.ERROR, data);
            }
            dataResult.setKeepCallback(true);
            recieveCallbackContext.sendPluginResult(dataResult);
        }
    }
}
