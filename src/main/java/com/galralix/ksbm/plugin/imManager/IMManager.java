/*
 * Cordova entry point that forwards the single action "callIMFunction" to an IMKitController
 * method chosen by name at run time. It passes the params object and the callback, so the
 * controller answers JavaScript itself.
 */
package com.galralix.ksbm.plugin.imManager;

import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMManager extends CordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning false makes Cordova report an invalid action. That happens for other action
        // names and whenever the lookup or the invocation throws.
        boolean pluginExecuteResult=false;
        if(action.equals("callIMFunction")) {
            // JSON errors here are thrown before the try block, so they reach Cordova as
            // exceptions instead of turning into false.
            JSONObject jsonObj = args.getJSONObject(0);
            String target= jsonObj.getString("function");
            JSONObject params = jsonObj.getJSONObject("params");
            try {
                // 通过反射调用 IMKitController 中与 function 同名的方法
                Class<?> aClass = Class.forName("com.galralix.ksbm.plugin.imManager.IMKitController");
                // Only public methods whose parameters are exactly (JSONObject, CallbackContext)
                // match.
                Method method=aClass.getMethod(target, JSONObject.class,CallbackContext.class);
                method.invoke(IMKitController.getInstance(cordova.getActivity()), params,callbackContext);
                pluginExecuteResult = true;
            } catch (Exception e) {
                pluginExecuteResult = false;
                e.printStackTrace();
            }

        }
        return pluginExecuteResult;
    }

}
