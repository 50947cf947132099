package com.galralix.ksbm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** KYMH started as the host starts it, and the page's part done by hand through Cordova's bridge. */
public class Page {
    public final ActivityController<? extends KYMH> controller;
    public final KYMH activity;
    private final WebView webView;
    private final ExposedJsApi jsApi;
    private final int secret;
    private int callbackIds;
    private final StringBuilder received = new StringBuilder();
    /** The callback id of the last exec. */
    public String callbackId;

    private Page(ActivityController<? extends KYMH> controller) throws Exception {
        this.controller = controller;
        activity = controller.get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        webView = (WebView) appView.getView();
        CordovaBridge bridge = ReflectionHelpers.getField(appView.getEngine(), "bridge");
        secret = Integer.parseInt(bridge.promptOnJsPrompt(loadedUrl(), "", "gap_init:0"));
        jsApi = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Starts the launcher activity that the manifest names, with the launcher's intent. */
    public static Page start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends KYMH> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(KYMH.class);
        return new Page(Robolectric.buildActivity(launcher, launch).setup());
    }

    public String loadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** cordova.exec(service, action, args) as the page calls it; returns the messages queued for the page. */
    public String exec(String service, String action, String argsJson) throws Exception {
        callbackId = service + (++callbackIds);
        String reply = jsApi.exec(secret, service, action, callbackId, argsJson);
        received.append(reply == null ? "" : reply);
        return reply;
    }

    /** Idles the app until a message for the page (a callback result) contains the text. */
    public boolean awaitMessage(String text, long timeoutMillis) {
        return MainLooper.idleUntil(() -> {
            try {
                String messages = jsApi.retrieveJsMessages(secret, false);
                received.append(messages == null ? "" : messages);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return received.indexOf(text) >= 0;
        }, timeoutMillis);
    }

    public void close() {
        controller.pause().stop().destroy();
    }
}
