/*
 * Drives the TyRtc plug-in through Page.exec and checks both the page's results and what the
 * RtcService peer named doctor sees. setUp resets the service and RTCHelper's static instance,
 * then subscribes with receiveVideoMessage. That call's callbackId becomes the event channel, on
 * which login, call-status and hang-up events keep arriving, and event() reads them one at a time.
 * Tests must log in before calling. Robolectric only records the activities the plug-in starts, so
 * started() builds them from the recorded intents, and incoming() runs the broadcast, the service
 * and the screen by hand in the same way.
 */
package com.galralix.ksbm.plugin.RTCPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galralix.ksbm.MainLooper;
import com.galralix.ksbm.Page;
import com.galralix.ksbm.R;
import com.galralix.ksbm.plugin.RTCPlugin.helper.RTCCallHelper;
import com.galralix.ksbm.plugin.RTCPlugin.helper.RTCHelper;
import com.galralix.ksbm.plugin.RTCPlugin.util.XCRoundImageView;
import com.galralix.ksbm.plugin.RTCPlugin.video.RTCVideoInActivity;
import com.galralix.ksbm.plugin.RTCPlugin.video.RTCVideoOutActivity;
import com.galralix.ksbm.plugin.RTCPlugin.video.service.RTCInCallNotifyReciever;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.videoengine.CameraTextureView;

import java.time.Duration;

import rtcservice.RtcService;

/** Video calls as the page places them, with a peer on the call-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RtcCallTest {
    /**
     * The four permissions login asks for, in the order loginAsksForPermissions answers them; the
     * second is the one it denies.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;
    private Page page;
    private String channel;
    private RtcService.Peer doctor;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RtcService.get().reset();
        // RTCHelper keeps a static instance that would otherwise outlive the previous test's page
        // and service.
        ReflectionHelpers.setStaticField(RTCHelper.class, "sInstance", null);
        // the device plays every sound for 400 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        page = Page.start();
        page.exec("TyRtc", "receiveVideoMessage", "[]");
        // Kept apart from page.callbackId, which each later exec replaces; every event() reads the
        // next result on this id.
        channel = page.callbackId;
        assertEquals("initSuccess", new JSONObject(Page.payload(page.awaitResult(channel, 1000))).getString("result"));
        doctor = RtcService.get().peer("doctor");
    }

    @After
    public void tearDown() {
        page.close();
    }

    /** The next {"TyMessage": …} on the event channel, as its status. */
    private JSONObject event() throws Exception {
        String result = page.awaitResult(channel, 5000);
        assertNotNull("an event", result);
        // The payload is a JSON object whose TyMessage member is itself a JSON string, hence the
        // second parse.
        return new JSONObject(new JSONObject(Page.payload(result)).getString("TyMessage"));
    }

    private void login() throws Exception {
        // Granting the permissions first means login asks for nothing and goes straight to init;
        // loginAsksForPermissions covers the other path.
        shadowOf(app).grantPermissions(PERMISSIONS);
        page.exec("TyRtc", "login", "[\"app_user\"]");
        assertEquals("sRTCClient Init success", Page.payload(page.awaitResult(page.callbackId, 5000)));
        // Login answers twice: once on its own callback, then with the status on the event
        // channel.
        assertEquals("LOGINSUCESS", event().getString("status"));
    }

    private <T extends Activity> ActivityController<T> started(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected screen before building it, since Robolectric
        // only records started activities; setup() takes the screen through create, start and
        // resume until it is visible.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private ActivityController<RTCVideoOutActivity> call(String callee) throws Exception {
        // The fifth argument is the name the call screen shows, as outgoingCallConnectsAndHangsUp
        // checks.
        page.exec("TyRtc", "video", "[\"" + callee + "\",\"我\",\"0\",\"\",\"王医生\",\"1\",\"\"]");
        // A result starting with S is a success; failures start with F, as in the F0 checks.
        assertTrue(page.awaitResult(page.callbackId, 1000).startsWith("S"));
        ActivityController<RTCVideoOutActivity> out = started(RTCVideoOutActivity.class,
                shadowOf(page.activity).getNextStartedActivity());
        // Runs the screen's queued start-up work before the test looks at it.
        MainLooper.idleUntil(() -> true, 0);
        return out;
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loginAndLogout() throws Exception {
        login();
        assertTrue(RtcService.get().isRegistered("app_user"));
        page.exec("TyRtc", "logout", "[]");
        assertEquals("DEVICELOGOUT", event().getString("status"));
        assertFalse(RtcService.get().isRegistered("app_user"));
    }

    @Test
    public void loginAsksForPermissions() throws Exception {
        page.exec("TyRtc", "login", "[\"app_user\"]");
        String denied = page.callbackId;
        // Without granted permissions, login requests them, and the request code is needed to
        // answer that request.
        int request = shadowOf(page.activity).getLastRequestedPermission().requestCode;
        // RECORD_AUDIO is denied while the others are granted, and this one denial is enough to
        // fail the login callback.
        page.activity.onRequestPermissionsResult(request, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(page.awaitResult(denied, 1000).endsWith("permission denied"));

        page.exec("TyRtc", "login", "[\"app_user\"]");
        String granted = page.callbackId;
        request = shadowOf(page.activity).getLastRequestedPermission().requestCode;
        // new int[4] is all zeros, and PERMISSION_GRANTED is 0, so every permission is granted.
        page.activity.onRequestPermissionsResult(request, PERMISSIONS, new int[4]);
        assertEquals("sRTCClient Init success", Page.payload(page.awaitResult(granted, 5000)));

        page.exec("TyRtc", "login", "[]");
        assertTrue("no argument: a JSON error", page.awaitResult(page.callbackId, 1000).startsWith("F0"));
    }

    @Test
    public void outgoingCallConnectsAndHangsUp() throws Exception {
        login();
        ActivityController<RTCVideoOutActivity> out = call("doctor");
        RTCVideoOutActivity screen = out.get();
        assertEquals("王医生", ((TextView) screen.findViewById(R.id.user)).getText().toString());
        assertTrue(screen.findViewById(R.id.bg_linearLayout).getBackground() instanceof BitmapDrawable);
        XCRoundImageView avatar = screen.findViewById(R.id.avator_XCRound);
        // The avatar is filled in later, so this polls for up to 2 s instead of checking once.
        assertTrue("the default avatar", MainLooper.idleUntil(() -> avatar.getDrawable() != null, 2000));
        assertEquals("ringing", doctor.last());

        doctor.answer();
        assertEquals("SUCCESS", event().getString("status"));
        // 0 is View.VISIBLE: the call timer shows once connected.
        assertEquals(0, screen.findViewById(R.id.chronometer_out).getVisibility());
        assertTrue(((ViewGroup) screen.findViewById(R.id.localvideo_view)).getChildAt(0) instanceof CameraTextureView);
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.remotevideo_view)).getChildCount());

        // Calls the mute handler directly with no view, so the handler must not depend on the
        // clicked view.
        screen.onMute(null);
        assertTrue(doctor.appMuted());
        int[] cameras = new int[3];
        // Each click flips the camera, so three clicks give 0, 1, 0, read from the peer's view
        // after each one.
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.switch_imageView).performClick();
            cameras[i] = doctor.appCamera();
        }
        assertEquals("front, back, front", "[0, 1, 0]", java.util.Arrays.toString(cameras));

        screen.findViewById(R.id.complete_ImageView).performClick();
        JSONObject complete = event();
        assertEquals("COMPLETED", complete.getString("status"));
        assertTrue(complete.has("timer"));
        assertTrue(screen.isFinishing());
        // A hang-up after connecting ends with 200, while cancelling during dialing and refusing
        // an incoming call end with 603.
        assertEquals("ended 200", doctor.last());
    }

    @Test
    public void unansweredCallsReportTheirStatusAndClose() throws Exception {
        login();
        // Each row pairs a peer behaviour, named as a Peer method, with the status the page must
        // get; offline instead calls an unregistered user.
        String[][] cases = {{"refuse", "REFUSED"}, {"busy", "NOANSWER"}, {"noAnswer", "NOANSWER"}, {"offline", "NOANSWER"}};
        for (String[] c : cases) {
            RTCVideoOutActivity screen = call(c[0].equals("offline") ? "nobody" : "doctor").get();
            if (!c[0].equals("offline")) {
                // The method is looked up by the row's name, so a row's first entry must match a
                // no-argument Peer method.
                RtcService.Peer.class.getMethod(c[0]).invoke(doctor);
            }
            assertEquals(c[0], c[1], event().getString("status"));
            // Each sound lasts 400 ms (setUp), so two plays take 800 ms: the screen is still open
            // at 300 ms and finished by 1300 ms.
            idle(300);
            assertFalse(c[0] + ": the failed ring plays twice first", screen.isFinishing());
            idle(1000);
            assertTrue(c[0], screen.isFinishing());
            // Each case starts a new call, so the loop relies on the mode being back to normal
            // before the next one.
            assertEquals(c[0] + ": the ring's audio mode is undone", AudioManager.MODE_NORMAL, audio().getMode());
        }
    }

    @Test
    public void cancelWhileDialing() throws Exception {
        login();
        RTCVideoOutActivity screen = call("doctor").get();
        screen.findViewById(R.id.cancle_ImageView).performClick();
        assertEquals("CANCELED", event().getString("status"));
        assertTrue(screen.isFinishing());
        // Cancelling while dialing ends with 603, not the 200 of a completed call.
        assertEquals("ended 603", doctor.last());
    }

    /** The peer calls: the broadcast, its service and the incoming screen, as the host runs them. */
    private RTCVideoInActivity incoming() {
        // The text before the first semicolon in the user data is the caller name the incoming
        // screen shows, as the next test checks.
        assertTrue(doctor.call("app_user", "王医生;1;"));
        // Lets the broadcast reach its receiver, which records the service start read next.
        MainLooper.idleUntil(() -> true, 0);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RTCInCallNotifyReciever.NotifyService.class.getName(), service.getComponent().getClassName());
        // Runs the service as the system would, created and then started with flags 0 and start id
        // 1; it in turn starts the incoming screen.
        Robolectric.buildService(RTCInCallNotifyReciever.NotifyService.class, service).create().startCommand(0, 1);
        RTCVideoInActivity screen = started(RTCVideoInActivity.class, shadowOf(app).getNextStartedActivity()).get();
        MainLooper.idleUntil(() -> true, 0);
        return screen;
    }

    @Test
    public void incomingCallRingsConnectsAndEnds() throws Exception {
        login();
        RTCVideoInActivity screen = incoming();
        assertEquals("王医生", ((TextView) screen.findViewById(R.id.user)).getText().toString());
        // Read by reflection from the screen's private field; it plays while the call is
        // unanswered.
        MediaPlayer ring = ReflectionHelpers.getField(screen, "mediaPlayer");
        assertTrue("it rings", ring.isPlaying());

        screen.findViewById(R.id.accept_imageView).performClick();
        MainLooper.idleUntil(() -> true, 0);
        assertEquals("answered", doctor.last());
        // Checks both players, since the ring may be owned by the screen or by RTCCallHelper.
        assertFalse("no ring once connected", ringing(screen));
        assertTrue(((ViewGroup) screen.findViewById(R.id.localvideo_view)).getChildAt(0) instanceof CameraTextureView);
        assertEquals(0, screen.findViewById(R.id.chronometer_in).getVisibility());
        screen.findViewById(R.id.switch_imageView).performClick();
        // On the incoming screen the first click gives camera 0 and the second gives 1.
        assertEquals(0, doctor.appCamera());
        screen.findViewById(R.id.switch_imageView).performClick();
        assertEquals(1, doctor.appCamera());

        // Sends the in-call broadcast by hand, with code 1 in its mCListener extra.
        app.sendBroadcast(new Intent("com.galralix.ksbm.incall").putExtra("mCListener", 1));
        MainLooper.idleUntil(() -> true, 0);
        assertFalse("code 1 only stops the ring", screen.isFinishing());
        doctor.hangup();
        // Waits for up to 1 s for the peer's hang-up to reach the screen.
        MainLooper.idleUntil(screen::isFinishing, 1000);
        assertTrue("code 2 ends the screen", screen.isFinishing());
        assertFalse("no ring after the call", ringing(screen));
    }

    /** Whether the incoming screen's or RTCCallHelper's ring is playing. */
    private static boolean ringing(RTCVideoInActivity screen) {
        // RTCCallHelper's singleton is checked as well as the screen; a player that was never
        // created is null and counts as silent.
        for (Object owner : new Object[] {screen, RTCCallHelper.getInstance()}) {
            MediaPlayer player = ReflectionHelpers.getField(owner, "mediaPlayer");
            if (player != null && player.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void incomingCallRefusedOrHungUp() throws Exception {
        login();
        RTCVideoInActivity screen = incoming();
        screen.findViewById(R.id.refuse_imageView).performClick();
        assertTrue(screen.isFinishing());
        // Refusing an incoming call ends it with 603, like cancelling an outgoing one.
        assertEquals("ended 603", doctor.last());

        // A second incoming call on the same login checks hanging up after accepting.
        screen = incoming();
        screen.findViewById(R.id.accept_imageView).performClick();
        MainLooper.idleUntil(() -> true, 0);
        screen.findViewById(R.id.instop_imageView).performClick();
        assertTrue(screen.isFinishing());
        // Hanging up after accepting ends with 200, as on the outgoing side.
        assertEquals("ended 200", doctor.last());    }
}
