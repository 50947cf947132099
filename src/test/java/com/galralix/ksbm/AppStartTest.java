package com.galralix.ksbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.galralix.ksbm.receiver.NetworkReceiver;
import com.galralix.ksbm.utils.DeviceInfoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The start of the app shell. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartCopiesWwwAndLoadsThePageThenTheCopy() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        File www = new File(app.getFilesDir(), "www");
        File stale = new File(www, "stale.html");
        www.mkdirs();
        // This stale file must be gone after the first start's copy.
        stale.createNewFile();

        Page first = Page.start();
        assertEquals("file:///android_asset/www/index.html", first.loadedUrl());
        File index = new File(www, "index.html");
        // The copy runs off the main thread, so the looper is idled until index.html exists, for
        // up to about 10 s of real time.
        assertTrue(MainLooper.idleUntil(index::exists, 10000));
        assertFalse("an APK version's first start empties files/www", stale.exists());
        assertEquals(app.getResources().getInteger(R.integer.default_js_version),
                app.getSharedPreferences("KYMH", Context.MODE_PRIVATE).getInt("keyJSVersion", -1));
        // A NetworkReceiver must be registered for connectivity changes.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkReceiver
                        && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertTrue("MENU is swallowed", first.activity.onKeyUp(KeyEvent.KEYCODE_MENU,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertEquals("1.0", new DeviceInfoUtil().getAppVersionName(app));
        first.close();

        Page next = Page.start();
        // The second start finds the copy and loads it by a file URL under the app's files
        // directory.
        assertEquals("file://" + app.getFilesDir() + "/www/index.html", next.loadedUrl());
        next.close();
    }
}
