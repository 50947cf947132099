/*
 * Tests KYMH's update checks against a server started at the app's ServerUrl. Each test sets what
 * the server offers for the APK (version code, name, notes, forced) and for the www bundle
 * (version and zip bytes). It then starts the page and waits on the main looper for the dialog,
 * toast or stored state that follows. keyJSVersion in the KYMH preferences is the applied bundle
 * version, and keyJSUpdateState turns true once a bundle is unzipped, before that version moves.
 * Checks are spaced by a 30 s wall-clock gap, which thirtySecondsPass moves back by reflection.
 */
package com.galralix.ksbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.galralix.ksbm.dialog.CustomDialog;
import com.galralix.ksbm.utils.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import appserver.AppServer;

/** APK update, JS bundle update, re-checks and the new-version flag, on the app-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private Application app;
    private AppServer server;
    private byte[] bundle2;
    private Page page;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppServer.start(app.getString(R.string.ServerUrl));
        // Every update serves these same zipped bytes of the www folder, only under a new version
        // number.
        bundle2 = AppServer.zip(new File(AppServer.DATA, "www"));
        server.setAd(0, 0, "");
        server.setApk(1, "1.0", "", false);
        server.setWww(1, bundle2);
    }

    @After
    public void stopServer() {
        // A test may already have closed its page, so only an activity that is not yet destroyed
        // is closed here.
        if (page != null && !page.activity.isDestroyed()) {
            page.close();
        }
        server.stop();
    }

    private int localJsVersion() {
        return app.getSharedPreferences("KYMH", Context.MODE_PRIVATE).getInt("keyJSVersion", -1);
    }

    private boolean unzipped() {
        return app.getSharedPreferences("KYMH", Context.MODE_PRIVATE).getBoolean("keyJSUpdateState", false);
    }

    private Dialog waitForDialog() {
        // Waits up to about 10 s of real time and returns the latest dialog, whichever one the app
        // showed last.
        assertTrue("a dialog shows", MainLooper.idleUntil(
                () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    /** The gap between checks is measured on the wall clock: move the last check 30 s back. */
    private void thirtySecondsPass() {
        // For example, a last check at 1,000,000 becomes 970,000, so the next check sees 30 s
        // gone. The activity must have a field with exactly this name.
        long last = ReflectionHelpers.getField(page.activity, "lastTimeOfCheckingNewVersion");
        ReflectionHelpers.setField(page.activity, "lastTimeOfCheckingNewVersion", last - 30_000);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void optionalApkUpdateDownloadsTheApkAndStartsTheInstaller() throws Exception {
        // APK 2, "1.1", with notes. The notice must show both the name and the notes, and
        // accepting it must end in the package installer.
        server.setApk(2, "1.1", "更快的页面加载", false);
        page = Page.start();
        Dialog notice = waitForDialog();
        assertEquals(app.getString(R.string.shell_update_title), text(notice, R.id.title));
        assertTrue(text(notice, R.id.message).contains("1.1"));
        assertTrue(text(notice, R.id.message).contains("更快的页面加载"));

        ((Button) notice.findViewById(R.id.positiveBtn)).performClick();
        // This is checked straight after the click, before any idling: the notice has been
        // replaced by a dialog that holds a progress view.
        assertTrue("the progress dialog shows", ShadowDialog.getLatestDialog() != notice
                && ShadowDialog.getLatestDialog().findViewById(R.id.progress) != null);
        // The download runs in the background. Both the application and the activity are polled
        // for a started intent, but the intent is then taken from the activity.
        assertTrue("the installer starts", MainLooper.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null
                || shadowOf(page.activity).peekNextStartedActivity() != null, 10000));
        Intent install = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(new File(FileUtil.DOWN_FILE_PATH).getCanonicalFile(), apk.getParentFile().getCanonicalFile());
        // The downloaded file must match the server's app.apk, compared as text.
        assertEquals(Files.readString(new File(AppServer.DATA, "app.apk").toPath()), Files.readString(apk.toPath()));
        // Starting the installer also finishes the activity.
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void apkDialogBranches() throws Exception {
        // "later" goes on to the JS check
        server.setApk(2, "1.1", "", false);
        server.setWww(2, bundle2);
        page = Page.start();
        ((Button) waitForDialog().findViewById(R.id.negativeBtn)).performClick();
        // Declining the optional update moves on to the bundle check, which downloads and unzips
        // bundle 2.
        assertTrue("later runs the JS check", MainLooper.idleUntil(this::unzipped, 10000));
        page.close();

        // forced: "not now" finishes the activity
        server.setApk(2, "1.1", "", true);
        page = Page.start();
        Dialog forced = waitForDialog();
        // A forced update labels its negative button shell_not_update, and pressing it finishes
        // the activity instead of carrying on.
        assertEquals(app.getString(R.string.shell_not_update),
                ((Button) forced.findViewById(R.id.negativeBtn)).getText().toString());
        ((Button) forced.findViewById(R.id.negativeBtn)).performClick();
        assertTrue(page.activity.isFinishing());
        page.close();

        // a version the server does not know
        server.setApk(0, "0.9", "", false);
        page = Page.start();
        // This case shows no dialog, only the shell_version_except toast, which is polled for.
        assertTrue(MainLooper.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.shell_version_except)), 10000));
    }

    @Test
    public void newerBundleIsAppliedAfterThePageHides() throws Exception {
        server.setWww(2, bundle2);
        page = Page.start();
        // Bundle 2 is unzipped into files/www at start, but the stored version stays 1 until the
        // page hides.
        assertTrue(MainLooper.idleUntil(this::unzipped, 10000));
        File index = new File(app.getFilesDir(), "www/index.html");
        assertTrue(Files.readString(index.toPath(), StandardCharsets.UTF_8).contains("www bundle 2"));
        assertEquals(1, localJsVersion());

        // Hiding applies the bundle: the web view reloads index.html from files/www and version 2
        // is stored.
        page.exec("AppEvent", "hide", "[]");
        assertTrue(MainLooper.idleUntil(() -> ("file://" + index).equals(page.loadedUrl()), 5000));
        assertEquals(2, localJsVersion());
        page.exec("AppEvent", "show", "[]"); // the reloaded page reports in: the reload took
        // 21 s of looper time pass after the page reported in, and the activity must still be
        // alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(page.activity.isFinishing());

        // the next check finds nothing to do
        assertTrue(index.delete());
        page.exec("AppEvent", "check", "[]");
        // With a condition that is never true, this just runs the app for about 1 s of real time.
        MainLooper.idleUntil(() -> false, 1000);
        // The file stays gone and the version stays 2, so bundle 2 was not fetched again.
        assertFalse(index.exists());
        assertEquals(2, localJsVersion());
    }

    @Test
    public void bundleErrorsShowToasts() throws Exception {
        // Bytes that are not a zip fail the unzip: the failure toast shows and the version stays
        // 1.
        server.setWww(2, "not a zip".getBytes(StandardCharsets.UTF_8));
        page = Page.start();
        String failed = app.getString(R.string.js_update_failed);
        assertTrue(MainLooper.idleUntil(() -> ShadowToast.showedToast(failed), 10000));
        assertEquals(1, localJsVersion());
        page.close();

        ShadowToast.reset();
        server.setWww(2, null); // the bundle's URL answers 404
        page = Page.start();
        assertTrue(MainLooper.idleUntil(() -> ShadowToast.showedToast(failed), 10000));
        // A 404 on the bundle ends the same way, with the toast and version 1.
        assertEquals(1, localJsVersion());

        // a failed download does not block the next check
        server.setWww(2, bundle2);
        thirtySecondsPass();
        // With the gap moved back, a connectivity broadcast starts a new bundle check, and this
        // time it gets good bytes.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("network back downloads the bundle again", MainLooper.idleUntil(this::unzipped, 10000));
    }

    @Test
    public void recheckOnNetworkBackAndHomeAndTheFlag() throws Exception {
        server.stop(); // server down at start: no dialog, no crash
        page = Page.start();
        // Nothing was downloaded, so hiding applies nothing. After about 1 s, no dialog has been
        // shown.
        page.exec("AppEvent", "hide", "[]");
        MainLooper.idleUntil(() -> false, 1000);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // A new server at the same URL, now offering APK 2 and bundle 2.
        server = AppServer.start(app.getString(R.string.ServerUrl));
        server.setAd(0, 0, "");
        server.setApk(2, "1.1", "", false);
        server.setWww(2, bundle2);
        Intent netBack = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // This broadcast comes within 30 s of the check made at start.
        app.sendBroadcast(netBack);
        MainLooper.idleUntil(() -> false, 1000);
        assertFalse("within the 30 s gap nothing is checked", unzipped());

        thirtySecondsPass();
        app.sendBroadcast(netBack);
        // The network-back check ends at bundle version 2, yet no CustomDialog is shown for APK 2.
        assertTrue("network back checks the bundle", MainLooper.idleUntil(() -> localJsVersion() == 2, 10000));
        assertTrue("but not the APK", ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof CustomDialog));
        page.exec("AppEvent", "show", "[]"); // the reloaded page
        page.exec("AppEvent", "hide", "[]");
        // The reloaded page reports in and hides again, and 2 s of looper time let that settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // back from Home: a full check, the APK dialog too
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // A true condition with a 0 timeout idles the looper once and returns, handling the Home
        // broadcast.
        MainLooper.idleUntil(() -> true, 0);
        thirtySecondsPass();
        // Pause, stop, restart, start and resume is coming back from Home. With the gap moved
        // back, this runs the full check, so the APK notice shows.
        page.controller.pause().stop().restart().start().resume();
        Dialog notice = waitForDialog();
        notice.dismiss();

        // the page's flag: true while the server has a newer APK, false when not
        page.exec("AppEvent", "newVersionFlag", "[]");
        // The server still offers APK 2, so the flag's payload is "t".
        assertEquals("t", Page.payload(page.awaitResult(page.callbackId, 10000)));
        server.setWww(3, bundle2); // the flag's check is over: network back checks again
        thirtySecondsPass();
        app.sendBroadcast(netBack);
        // The network-back check applies bundle 3.
        assertTrue(MainLooper.idleUntil(() -> localJsVersion() == 3, 10000));
        server.setApk(1, "1.0", "", false);
        page.exec("AppEvent", "newVersionFlag", "[]");
        // With the server back at APK 1, the flag answers "f".
        assertEquals("f", Page.payload(page.awaitResult(page.callbackId, 10000)));
    }
}
