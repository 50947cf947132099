/*
 * Starts the launcher activity and plays the web page's side of Cordova, since the test web view
 * runs no script. It forwards page-load callbacks to Cordova's own client and asks the bridge for
 * its secret after each real load. It then calls the exposed native API with that secret. exec
 * sends a call and keeps any messages in the immediate reply, and awaitResult pulls queued
 * messages until one answers a given callback id. Both use the secret from the latest finished
 * load.
 */
package com.galralix.ksbm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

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
    /**
     * The secret the bridge granted on the latest finished load; it stays 0 until one has been
     * granted.
     */
    private int secret;
    /**
     * One counter shared by all services, so ids run AppEvent1, AppEvent2 and so on.
     */
    private int callbackIds;
    /**
     * Decoded messages not yet claimed by awaitResult, kept in arrival order.
     */
    private final List<String> received = new ArrayList<>();
    /** The callback id of the last exec. */
    public String callbackId;

    private Page(ActivityController<? extends KYMH> controller) throws Exception {
        this.controller = controller;
        activity = controller.get();
        // appView is read from the activity by this field name, and the engine's bridge is what
        // grants the secret.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        webView = (WebView) appView.getView();
        CordovaBridge bridge = ReflectionHelpers.getField(appView.getEngine(), "bridge");
        // The host web view's part: Cordova's client hears when a page (not a javascript: URL) has
        // loaded, or takes it for failed after 20 s; the page then asks for the bridge's secret.
        WebViewClient cordova = shadowOf(webView).getWebViewClient();
        WebViewClient host = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // javascript: URLs are not page loads, so they are kept away from Cordova's
                // client.
                if (!url.startsWith("javascript:")) {
                    cordova.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!url.startsWith("javascript:")) {
                    cordova.onPageFinished(view, url);
                    // The bridge is prompted as the page's gap_init would prompt it, and the
                    // secret comes back as decimal text.
                    String granted = bridge.promptOnJsPrompt(url, "", "gap_init:0");
                    if (!granted.isEmpty()) { // about:blank gets none
                        secret = Integer.parseInt(granted);
                    }
                }
            }
        };
        // The shadow's client is swapped so that every later load passes through host. host in
        // turn calls the Cordova client it captured before the swap.
        ReflectionHelpers.setField(shadowOf(webView), "webViewClient", host); // Cordova keeps its own
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks(); // each later load
        // The first page loaded during setup, before host was installed, so its callbacks are
        // replayed by hand to get a secret.
        host.onPageStarted(webView, loadedUrl(), null); // the first one, loaded in onCreate
        host.onPageFinished(webView, loadedUrl());
        // The interface registered under _cordovaNative is what the page would call for exec and
        // for message retrieval.
        jsApi = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Starts the launcher activity that the manifest names, with the launcher's intent. */
    public static Page start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher class must extend KYMH, or asSubclass throws ClassCastException.
        Class<? extends KYMH> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(KYMH.class);
        // setup() creates, starts and resumes the activity with the launch intent, and this also
        // loads the first page.
        return new Page(Robolectric.buildActivity(launcher, launch).setup());
    }

    public String loadedUrl() {
        // The last URL the web view's shadow saw loaded.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** cordova.exec(service, action, args) as the page calls it; returns what the bridge answers at once. */
    public String exec(String service, String action, String argsJson) throws Exception {
        // A fresh id for each call. For example, the third call overall with service AppEvent gets
        // "AppEvent3", and callbackId keeps it for awaitResult.
        callbackId = service + (++callbackIds);
        String reply = jsApi.exec(secret, service, action, callbackId, argsJson);
        take(reply);
        return reply;
    }

    /** Splits the bridge's "<length> <message>" encoding into the messages for the page. */
    private void take(String encoded) {
        // For example, "3 abc5 hello" gives "abc" and then "hello". Null or empty input adds
        // nothing, and parseInt throws if the text at pos is not a length followed by a space.
        int pos = 0;
        while (encoded != null && pos < encoded.length()) {
            int space = encoded.indexOf(' ', pos);
            int length = Integer.parseInt(encoded.substring(pos, space));
            received.add(encoded.substring(space + 1, space + 1 + length));
            pos = space + 1 + length;
        }
    }

    /**
     * Idles the app until the page has a result for the callback, and returns it as the bridge
     * encodes it: "S11 id N" is OK with keepCallback and no payload, "F08 id ..." an error; the
     * payload is JSON, "n<number>", "s<string>", "t" or "f". Null when none came.
     */
    public String awaitResult(String callbackId, long timeoutMillis) {
        String[] found = new String[1];
        MainLooper.idleUntil(() -> {
            try {
                // Each step pulls what the bridge has queued. Messages for other ids stay in
                // received for later waits.
                take(jsApi.retrieveJsMessages(secret, false));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            for (String message : received) {
                // A message starts with a three-character status and then " <id> ", so the id is
                // matched from index 3. The trailing space keeps AppEvent1 from matching
                // AppEvent12.
                if (message.length() > 4 && message.startsWith(" " + callbackId + " ", 3)) {
                    found[0] = message;
                    // The match is removed so a later wait on the same id needs a new message. The
                    // loop returns right after removing it, so iteration never goes on over the
                    // changed list.
                    received.remove(message);
                    return true;
                }
            }
            return false;
        }, timeoutMillis);
        // Null when the timeout passed without a match.
        return found[0];
    }

    /** The payload of a result: what follows "S11 id ". */
    public static String payload(String result) {
        // The search for a space starts at index 4 and finds the one after the id. For example,
        // "S11 AppEvent3 t" gives "t", so ids must contain no spaces.
        return result.substring(result.indexOf(' ', 4) + 1);
    }

    public void close() {
        // Runs pause, stop and destroy in that order on the controller.
        controller.pause().stop().destroy();
    }
}
