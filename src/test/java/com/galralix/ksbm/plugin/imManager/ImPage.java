/*
 * Sets up one page session for the IM tests: storage mounted, the notification manager's singleton
 * cleared, the service reset with the app's own account, and the page started, in that order. call
 * turns a function name and parameters into the page's exec of IMManager.callIMFunction. result
 * waits for that callback's answer, and callForPayload combines the two. event reads the arguments
 * of the app's latest jsInterface call from the URL the page last loaded. close releases the kit
 * and then the page.
 */
package com.galralix.ksbm.plugin.imManager;

import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.galralix.ksbm.MainLooper;
import com.galralix.ksbm.Page;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import imservice.IMService;

/** The page's side of the IM plug-in: KYMH started, the IM service stand-in with the app's account. */
class ImPage {
    /**
     * The app's own account, which is also its display name in the service; tests compare members
     * and notices against it.
     */
    static final String ME = "app_user";
    static final String PASSWORD = "secret";
    final Page page;
    /**
     * The same service instance the tests query directly, so its state is what the page's calls
     * changed.
     */
    final IMService service = IMService.get();

    ImPage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        // Clears the static notifyInstance so each page gets a notification manager bound to the
        // current test's environment, not one left from an earlier test.
        ReflectionHelpers.setStaticField(IMNotificationManager.class, "notifyInstance", null);
        // The reset must come before the account is added and before the page starts, or the login
        // would find no account.
        service.reset();
        service.addAccount(ME, PASSWORD, ME);
        page = Page.start();
    }

    /** callIMFunction as the page calls it; returns the callback id. */
    String call(String function, JSONObject params) throws Exception {
        JSONObject arg = new JSONObject().put("function", function);
        if (params != null) {
            arg.put("params", params);
        }
        page.exec("IMManager", "callIMFunction", "[" + arg + "]");
        return page.callbackId;
    }

    /** The result the page gets for the callback. */
    String result(String callbackId) {
        // Waits up to 5000 ms. A missing answer fails the test here instead of returning null to
        // callers.
        String result = page.awaitResult(callbackId, 5000);
        assertNotNull("a result for " + callbackId, result);
        return result;
    }

    /** Calls and returns the payload of the first result. */
    String callForPayload(String function, JSONObject params) throws Exception {
        return Page.payload(result(call(function, params)));
    }

    void login(String password) throws Exception {
        call("loginIM", new JSONObject().put("app_key", "key").put("app_token", "token")
                .put("voip_account", ME).put("voip_password", password).put("user_name", "我"));
    }

    /** The argument of the last jsInterface.<name>(json) call the app made, once it has made one. */
    JSONObject event(String name) throws Exception {
        String prefix = "javascript:jsInterface." + name + "(";
        // Waits up to 5 s and returns null, rather than failing, if no such call arrives. For a
        // URL of the prefix followed by "{...})", the substring drops the prefix and the final ")"
        // to leave the JSON.
        MainLooper.idleUntil(() -> page.loadedUrl() != null && page.loadedUrl().startsWith(prefix), 5000);
        String url = page.loadedUrl();
        return url.startsWith(prefix) ? new JSONObject(url.substring(prefix.length(), url.length() - 1)) : null;
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void close() {
        // Releases the kit before closing the page that used it.
        ECKitDevice.release();
        page.close();
    }
}
