/*
 * Runs the startup ad end to end against a local AppServer that @Before configures. A Page starts
 * the app, and the test waits for KYMH's static adDialog to be built. It sends the page's
 * beforeHide event to show the dialog, then inspects and taps its views and checks the server's
 * reports. The dialog is reached only through that static field, so it is cleared before each test
 * and again before a second page starts. The page and the server are shut down after each test.
 */
package com.galralix.ksbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galralix.ksbm.startupadpage.GuideAdPage;
import com.galralix.ksbm.utils.ImageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import appserver.AppServer;

/** The startup ad, on the app-server stand-in. Real image decoding: native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupAdTest {
    private Application app;
    private AppServer server;
    private Page page;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server listens at the URL in the app's ServerUrl string, so the app's requests reach
        // it.
        server = AppServer.start(app.getString(R.string.ServerUrl));
        server.setApk(1, "1.0", "", false);
        server.setWww(1, null);
        // setAd(0, …) in the third test turns the ad off; with these values the countdown test
        // expects the dialog to be gone within 4.1 s of the hide event.
        server.setAd(1, 3, "/ad/detail.html");
        ReflectionHelpers.setStaticField(KYMH.class, "adDialog", null); // a static of the activity
    }

    @After
    public void stopServer() {
        server.stop();
        if (page != null) {
            page.close();
        }
    }

    private static Dialog adDialog() {
        return ReflectionHelpers.getStaticField(KYMH.class, "adDialog");
    }

    /** Starts the app and reports the page's splash as about to hide once the ad is ready. */
    private FrameLayout startAndShowAd() throws Exception {
        page = Page.start();
        // The ad exists only after the app has fetched it, so this polls for up to 10 s for the
        // static to be set.
        assertTrue("the ad is ready", MainLooper.idleUntil(() -> adDialog() != null, 10000));
        page.exec("AppEvent", "beforeHide", "[]");
        // A condition that is already true, with no wait, used to run the main-looper work the
        // event queued before the dialog is checked.
        MainLooper.idleUntil(() -> true, 0);
        assertTrue(adDialog().isShowing());
        ViewGroup root = (ViewGroup) adDialog().getWindow().getDecorView().findViewById(android.R.id.content);
        // The content view's first child is the dialog's layout, whose first child is the ad
        // frame: child 0 is the image and child 1 the countdown text, and the frame's parent is
        // the tap target.
        return (FrameLayout) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    private boolean reported(String element) {
        // Polls for up to 5 s for a report whose JSON carries the given ELEMENT_CODE, since
        // reports reach the server some time after the show or the click.
        return MainLooper.idleUntil(() -> server.getReports().stream()
                .anyMatch(r -> r.contains("\"ELEMENT_CODE\":\"" + element + "\"")), 5000);
    }

    @Test
    public void adShowsCountsDownAndCloses() throws Exception {
        FrameLayout adPage = startAndShowAd();
        // The downloaded image is kept at files/ad/ad.png, the same path the third test preloads.
        assertTrue("the image is cached", new File(app.getFilesDir(), "ad/ad.png").exists());
        assertTrue(((ImageView) adPage.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        TextView skip = (TextView) adPage.getChildAt(1);
        // Before the hide event the countdown hasn't started, so the text ends in two tabs and no
        // digit.
        assertEquals("跳过\t\t", skip.getText().toString());
        assertTrue(reported("showStartupAd"));

        page.exec("AppEvent", "hide", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // After 1.1 s of countdown either 2 or 1 is accepted, to allow for where the first tick
        // falls.
        assertTrue(skip.getText().toString(), skip.getText().toString().matches("跳过\t[12]"));
        assertTrue(adDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull("closed after showTime", adDialog());
    }

    @Test
    public void tapOpensTheDetailAndSkipCloses() throws Exception {
        FrameLayout adPage = startAndShowAd();
        ((View) adPage.getParent()).performClick();
        Intent detail = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, detail.getAction());
        // The ad's detail path is opened as a view intent on the server URL.
        assertEquals(app.getString(R.string.ServerUrl) + "/ad/detail.html", detail.getDataString());
        assertTrue(reported("clickStartupAd"));

        // The countdown text doubles as the skip button.
        adPage.getChildAt(1).performClick();
        MainLooper.idleUntil(() -> true, 0);
        assertNull(adDialog());
        assertTrue(reported("clickCloseBtn"));
    }

    @Test
    public void cachedImageIsUsedAndNoAdWhenTheServerSaysSo() throws Exception {
        Bitmap cached = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
        // A 7×7 bitmap at the cache path; width 7 on screen then proves the cached file was used
        // rather than a fresh download.
        assertTrue(ImageUtil.savaImageToLocal(cached, app.getFilesDir() + "/ad/", "ad.png"));
        FrameLayout adPage = startAndShowAd();
        Bitmap shown = ((BitmapDrawable) ((ImageView) adPage.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(7, shown.getWidth());
        page.close();

        // The static still holds the first page's dialog, so it is cleared before the second
        // start.
        ReflectionHelpers.setStaticField(KYMH.class, "adDialog", null);
        server.setAd(0, 3, "/ad/detail.html");
        int reports = server.getReports().size();
        page = Page.start();
        // The condition never holds, so this idles the full second while the new page starts up.
        MainLooper.idleUntil(() -> false, 1000);
        page.exec("AppEvent", "beforeHide", "[]");
        MainLooper.idleUntil(() -> true, 0);
        assertNull(adDialog());
        MainLooper.idleUntil(() -> false, 500);
        // No new report after a further 500 ms means the absent ad sent nothing.
        assertEquals(reports, server.getReports().size());
    }

    @Test
    public void aGuideOfOneImageShowsItsEnterButton() {
        GuideAdPage guide = new GuideAdPage(app, new int[] {R.drawable.icon});
        // With a single image the first page is also the last, so the parent of the skip view must
        // already be visible.
        assertEquals(View.VISIBLE, ((View) guide.getSkipAd().getParent()).getVisibility());
    }
}
