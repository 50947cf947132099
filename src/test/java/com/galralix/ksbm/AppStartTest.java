package com.galralix.ksbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.galralix.ksbm.receiver.NetworkReceiver;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Job 1: the start of the app shell. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static String loadedUrl(KYMH activity) {
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
    }

    @Test
    public void firstStartCopiesWwwAndLoadsThePageThenTheCopy() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        File www = new File(app.getFilesDir(), "www");
        File stale = new File(www, "stale.html");
        www.mkdirs();
        stale.createNewFile();

        ActivityController<KYMH> first = Robolectric.buildActivity(KYMH.class).setup();
        assertEquals("file:///android_asset/www/index.html", loadedUrl(first.get()));
        File index = new File(www, "index.html");
        assertTrue(MainLooper.idleUntil(index::exists, 10000));
        assertFalse("an APK version's first start empties files/www", stale.exists());
        assertEquals(app.getResources().getInteger(R.integer.default_js_version),
                app.getSharedPreferences("KYMH", Context.MODE_PRIVATE).getInt("keyJSVersion", -1));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkReceiver
                        && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertTrue("MENU is swallowed", first.get().onKeyUp(KeyEvent.KEYCODE_MENU,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        first.pause().stop().destroy();

        ActivityController<KYMH> next = Robolectric.buildActivity(KYMH.class, new Intent()).setup();
        assertEquals("file://" + app.getFilesDir() + "/www/index.html", loadedUrl(next.get()));
        next.pause().stop().destroy();
    }
}
