/*
 * Matches the action against the SPLASH_SCREEN constants first, then the VERSION_CHECK ones, and
 * posts the matching constant. Every action except newVersionFlag is answered with success at
 * once. newVersionFlag calls wait in flagCallbacks until onEventMainThread delivers a Boolean. The
 * plugin registers on the bus at initialization and unregisters on destroy.
 */
package com.galralix.ksbm.plugin;

import com.android.pc.ioc.event.EventBus;
import com.galralix.ksbm.model.EventBusMessage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc 页面事件：把页面给的 action（show、beforeHide、hide、check、newVersionFlag）作为对应的
 *       EventBusMessage 发到 EventBus 上，并把 KYMH 发回的 Boolean（是否有新版本）回复给 newVersionFlag 的调用
 */
public class AppEventPlugin extends CordovaPlugin {
    /**
     * Waiting newVersionFlag calls, guarded by their own lock because execute and bus delivery may
     * run on different threads.
     */
    private final List<CallbackContext> flagCallbacks = new ArrayList<>();

    @Override
    protected void pluginInitialize() {
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Matching is exact and case-sensitive on the constant name.
        for (EventBusMessage.SPLASH_SCREEN splash : EventBusMessage.SPLASH_SCREEN.values()) {
            if (splash.name().equals(action)) {
                EventBus.getDefault().post(splash);
                callbackContext.success();
                return true;
            }
        }
        for (EventBusMessage.VERSION_CHECK check : EventBusMessage.VERSION_CHECK.values()) {
            if (check.name().equals(action)) {
                if (check == EventBusMessage.VERSION_CHECK.newVersionFlag) {
                    synchronized (flagCallbacks) {
                        // Queued before the post, so a reply delivered while post is still running
                        // already finds this callback.
                        flagCallbacks.add(callbackContext);
                    }
                } else {
                    callbackContext.success();
                }
                EventBus.getDefault().post(check);
                return true;
            }
        }
        // Returning false makes Cordova report the action as unknown to the page.
        return false;
    }

    public void onEventMainThread(Boolean hasNewVersion) {
        synchronized (flagCallbacks) {
            for (CallbackContext callback : flagCallbacks) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, hasNewVersion));
            }
            // Every waiting call receives the same answer once; the list is then emptied, so a
            // later request waits for the next Boolean.
            flagCallbacks.clear();
        }
    }

    @Override
    public void onDestroy() {
        // Stops deliveries to this plugin once it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
