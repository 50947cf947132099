/*
 * Exercises the IM plug-in the way the page does: ImPage holds a Page and an IMService. Each test
 * calls plug-in functions by name with a JSON argument, then reads either the call's result or a
 * named event the page receives. The peer created in setUp is the other party: it receives what
 * the app sends, sends messages and notices back, and lets the tests compare files byte for byte.
 * Messages whose user data lacks scMsgType, sets it to 0 or isn't JSON never reach the page, so
 * every send attaches USER_DATA. Gallery is a content provider registered under the media store
 * authority for imageLoader.
 */
package com.galralix.ksbm.plugin.imManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.galralix.ksbm.KYMH;
import com.galralix.ksbm.MainLooper;
import com.galralix.ksbm.Page;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import imservice.IMService;

/** The IM plug-in as the page calls it, on the IM service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImChatTest {
    private static final String USER_DATA = "{\"scMsgType\":1,\"userName\":\"对方\"}";
    private Application app;
    private ImPage im;
    private IMService.Peer peer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        im = new ImPage();
        // The other party in every test; its account is the session id the app sends to.
        peer = im.service.peer("peer_user", "pw");
    }

    @After
    public void tearDown() {
        im.close();
    }

    private void loggedIn() throws Exception {
        im.login(ImPage.PASSWORD);
        // Page.payload drops the status and the callback id, so a result of S01 <id> sOK yields
        // sOK.
        assertEquals("sOK", Page.payload(im.result(im.page.callbackId)));
    }

    private File file(String name, String content) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private int shownNotifications() {
        return shadowOf(ImPage.notifications()).getAllNotifications().size();
    }

    @Test
    public void loginAndLogout() throws Exception {
        im.login("wrong");
        assertEquals(0, im.event("onConnectStateListener").getInt("state")); // CONNECT_FAILED
        assertFalse(im.service.isLoggedIn(ImPage.ME));
        ECKitDevice.release();

        loggedIn();
        assertEquals(2, im.event("onConnectStateListener").getInt("state")); // CONNECT_SUCCESS
        assertTrue(im.service.isLoggedIn(ImPage.ME));
        // callForPayload returns only the payload of the call's result.
        assertEquals("sOK", im.callForPayload("logoutIM", new JSONObject()));
        assertFalse(im.service.isLoggedIn(ImPage.ME));
    }

    @Test
    public void sendReachesThePeerWithFilesIntact() throws Exception {
        loggedIn();
        // The comma-separated atMembers arrive at the peer as a two-element array.
        JSONObject reply = new JSONObject(im.callForPayload("sendTxtMessage", new JSONObject().put("sessionId", peer.account)
                .put("text", "你好").put("userData", USER_DATA).put("atMembers", "peer_user,other")));
        assertEquals(200, reply.getInt("errorCode"));
        ECMessage got = peer.received.get(0);
        // The msgId the page gets back is the one the peer received.
        assertEquals(reply.getString("msgId"), got.getMsgId());
        assertEquals("你好", ((ECTextMessageBody) got.getBody()).getMessage());
        assertArrayEquals(new String[] {"peer_user", "other"}, ((ECTextMessageBody) got.getBody()).getAtMembers());

        // two sends at once: each page call gets its own message's result
        String first = im.call("sendTxtMessage", new JSONObject().put("sessionId", peer.account).put("text", "一").put("userData", USER_DATA));
        String second = im.call("sendTxtMessage", new JSONObject().put("sessionId", peer.account).put("text", "二").put("userData", USER_DATA));
        // Results are matched by callback id and the peer receives messages in sending order, so
        // indexes 1 and 2 belong to the first and second calls.
        assertEquals(peer.received.get(1).getMsgId(), new JSONObject(Page.payload(im.result(first))).getString("msgId"));
        assertEquals(peer.received.get(2).getMsgId(), new JSONObject(Page.payload(im.result(second))).getString("msgId"));

        // Voice messages take their file under localPath, and images and files take theirs under
        // localUrl.
        String[][] sends = {{"sendImgMessage", "localUrl", "photo.jpg"}, {"sendFileMessage", "localUrl", "report.pdf"},
                {"sendVoiceMessage", "localPath", "voice.amr"}};
        for (String[] send : sends) {
            File f = file(send[2], "content of " + send[2]);
            reply = new JSONObject(im.callForPayload(send[0], new JSONObject().put("sessionId", peer.account)
                    .put(send[1], f.getPath()).put("fileName", send[2]).put("fileExt", "x").put("userData", USER_DATA)));
            assertEquals(send[0], 200, reply.getInt("errorCode"));
            ECMessage last = peer.received.get(peer.received.size() - 1);
            String remote = ((ECFileMessageBody) last.getBody()).getRemoteUrl();
            // The remote URL keeps the file name's extension, e.g. photo.jpg gives .jpg, not the
            // fileExt value x.
            assertTrue(remote, remote.endsWith(send[2].substring(send[2].indexOf('.'))));
            // The service's copy of the upload must match the local file byte for byte.
            assertArrayEquals(Files.readAllBytes(f.toPath()), im.service.file(remote));
        }
    }

    @Test
    public void receivedMessagesReachThePageWithFilesAndNotifications() throws Exception {
        loggedIn();
        peer.send(ImPage.ME, ECMessage.Type.TXT, "在吗", USER_DATA);
        assertEquals("在吗", im.event("receiveTextMessage").getString("text"));
        // A text from a session that isn't open raises one notification.
        assertEquals(1, shownNotifications());

        String[][] files = {{"IMAGE", "receiveImageMessage", "pic.jpg"}, {"VOICE", "receiveVoiceMessage", "hi.amr"},
                {"FILE", "receiveTextMessage", "doc.txt"}};
        for (String[] kind : files) {
            File sent = file(kind[2], "bytes of " + kind[2]);
            ECMessage msg = peer.send(ImPage.ME, ECMessage.Type.valueOf(kind[0]), sent.getPath(), USER_DATA);
            // Events reach the page through the URL it loads, so the test waits for up to 5 s for
            // the msgId to show up there before reading the event.
            MainLooper.idleUntil(() -> im.page.loadedUrl().contains(msg.getMsgId()), 5000);
            JSONObject event = im.event(kind[1]);
            assertEquals(kind[0], msg.getMsgId(), event.getString("msgId"));
            // FILE messages arrive as a text event, and only images and voice have their
            // downloaded copy compared with the sent bytes.
            if (!kind[0].equals("FILE")) {
                assertEquals(kind[0], "bytes of " + kind[2], new String(Files.readAllBytes(new File(event.getString("localPath")).toPath()), StandardCharsets.UTF_8));
            }
        }

        // tapping the notification brings the app to the front, at the newest message's session
        IMService.Peer other = im.service.peer("other_user", "pw");
        other.send(ImPage.ME, ECMessage.Type.TXT, "我也在", USER_DATA);
        MainLooper.idleUntil(() -> false, 300);
        Notification shown = shadowOf(ImPage.notifications()).getAllNotifications().get(0);
        // The notification read first carries the newest sender's account in its content intent.
        assertEquals(other.account, shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("nofification_sessionId"));
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(KYMH.class.getName(), front.getComponent().getClassName());
        // The flag brings the existing activity forward instead of starting a second one.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void onlyMessagesWithAScMsgTypeReachThePageAndTheCurrentSessionIsQuiet() throws Exception {
        loggedIn();
        String before = im.page.loadedUrl();
        // Neither an scMsgType of 0 nor user data that isn't JSON gets through.
        peer.send(ImPage.ME, ECMessage.Type.TXT, "ignored", "{\"scMsgType\":0}");
        peer.send(ImPage.ME, ECMessage.Type.TXT, "ignored too", "not json");
        MainLooper.idleUntil(() -> false, 300);
        // An unchanged loaded URL means nothing was delivered to the page in those 300 ms.
        assertEquals(before, im.page.loadedUrl());
        assertEquals(0, shownNotifications());

        // Marking the peer's session as open keeps its messages from raising notifications while
        // they still reach the page.
        assertEquals("sOK", im.callForPayload("setCurrentSessionId", new JSONObject().put("sessionId", peer.account)));
        peer.send(ImPage.ME, ECMessage.Type.TXT, "current", USER_DATA);
        assertEquals("current", im.event("receiveTextMessage").getString("text"));
        assertEquals("the open session gets no notification", 0, shownNotifications());

        // a group whose notices the page switched off
        String groupId = im.service.createGroup(peer.account, new com.yuntongxun.ecsdk.im.ECGroup()).value.getGroupId();
        im.service.invite(peer.account, groupId, "", new String[] {ImPage.ME}, false);
        im.callForPayload("saveOrUpdateGroupNotice", new JSONObject().put("isNoticeArr",
                new JSONArray().put(new JSONObject().put("groupId", groupId).put("isNotice", false))));
        // Earlier notifications are cleared so that the count below reflects only the group
        // message.
        ImPage.notifications().cancelAll();
        peer.send(groupId, ECMessage.Type.TXT, "group", USER_DATA);
        assertEquals("group", im.event("receiveTextMessage").getString("text"));
        assertEquals(0, shownNotifications());
    }

    @Test
    public void offlineMessagesArriveAtLoginGroupedBySession() throws Exception {
        IMService.Peer other = im.service.peer("other_user", "pw");
        // These are sent before login, so they are delivered as offline messages.
        for (int i = 0; i < 11; i++) {
            peer.send(ImPage.ME, ECMessage.Type.TXT, "p" + i, USER_DATA);
        }
        other.send(ImPage.ME, ECMessage.Type.TXT, "o", USER_DATA);
        // This message's user data has no scMsgType, so it is left out of the grouped event.
        other.send(ImPage.ME, ECMessage.Type.TXT, "not for the page", "{}");
        loggedIn();
        JSONObject offline = im.event("receiveAllOfflineMsg");
        // One event groups the offline messages by sender account, each array in sending order.
        assertEquals(11, offline.getJSONArray(peer.account).length());
        // each entry is Gson's form of the app's JSONObject: its fields under "nameValuePairs"
        assertEquals("p10", offline.getJSONArray(peer.account).getJSONObject(10).getJSONObject("nameValuePairs").getString("text"));
        assertEquals(1, offline.getJSONArray(other.account).length());
        // The whole batch raises a single notification.
        assertEquals(1, shownNotifications());
    }

    @Test
    public void readAndRevoke() throws Exception {
        loggedIn();
        ECMessage incoming = peer.send(ImPage.ME, ECMessage.Type.TXT, "读我", USER_DATA);
        JSONObject read = new JSONObject().put("messageArray", new JSONArray()
                .put(new JSONObject().put("msgId", incoming.getMsgId()).put("msgType", 1)));
        // readMessage answers with n followed by the service's code, 200 on success.
        assertEquals("n200", im.callForPayload("readMessage", read));
        assertEquals(ECMessageNotify.NotifyType.READ, peer.notices.get(0).getNotifyType());
        read.getJSONArray("messageArray").getJSONObject(0).put("msgId", "unknown");
        // An unknown msgId brings back the service's NOT_FOUND code in the same format.
        assertEquals("n" + IMService.NOT_FOUND, im.callForPayload("readMessage", read));

        JSONObject sent = new JSONObject(im.callForPayload("sendTxtMessage", new JSONObject()
                .put("sessionId", peer.account).put("text", "撤回我").put("userData", USER_DATA)));
        assertEquals("n200", im.callForPayload("revokeMessage", new JSONObject().put("msgId", sent.getString("msgId")).put("msgType", 1)));
        // The peer's notices are in order: the read receipt at 0 and the revoke at 1.
        assertEquals(ECMessageNotify.NotifyType.REVOKE, peer.notices.get(1).getNotifyType());
        assertEquals(sent.getString("msgId"), peer.notices.get(1).getMsgId());

        // The peer revoking its own earlier message reaches the page as a notice event that names
        // the message and the sender.
        assertEquals(IMService.OK, im.service.revoke(peer.account, incoming.getMsgId()));
        JSONObject notice = im.event("receiveNoticeMessage");
        assertEquals(incoming.getMsgId(), notice.getString("msgId"));
        assertEquals(peer.account, notice.getString("sender"));
    }

    @Test
    public void voiceRecordingAndPlayback() throws Exception {
        loggedIn();
        JSONObject session = new JSONObject().put("sessionId", peer.account).put("userData", USER_DATA);
        im.call("startVoiceRecording", session);
        // After the main looper is idled for 3 s, the recording reports a duration of 3 and its
        // file is kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JSONObject recorded = new JSONObject(im.callForPayload("endVoiceRecording", new JSONObject()));
        assertEquals(3, recorded.getInt("duration"));
        File voice = new File(recorded.getString("localPath"));
        assertTrue(voice.exists());

        // under a second: not kept
        im.call("startVoiceRecording", session);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        JSONObject tooShort = new JSONObject(im.callForPayload("endVoiceRecording", new JSONObject()));
        assertEquals(0, tooShort.getInt("duration"));
        assertFalse(new File(tooShort.getString("localPath")).exists());

        // Gives the recorded file a length of 2000 ms for ShadowMediaPlayer, which needs media
        // info for a data source before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        String play = im.call("playVoice", new JSONObject().put("localPath", voice.getPath()));
        assertEquals("sOK", im.callForPayload("pauseVoice", new JSONObject()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // While paused, no completion result arrives, even after 3 s, which is more than the
        // file's 2 s.
        assertNull("paused: not finished", im.page.awaitResult(play, 100));
        play = im.call("playVoice", new JSONObject().put("localPath", voice.getPath()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Played again, it finishes within 3 s, and the call's full result is S01, its callback id
        // and sOK.
        assertEquals("S01 " + play + " sOK", im.result(play));
        assertEquals("sOK", im.callForPayload("clearMediaResources", new JSONObject()));

        assertEquals("sOK", im.callForPayload("cancelSendingVoice", new JSONObject().put("localPath", voice.getPath())));
        // Cancelling deletes the recording named by localPath.
        assertFalse(voice.exists());
    }

    @Test
    public void helpers() throws Exception {
        loggedIn();
        assertEquals("sOK", im.callForPayload("setAppleBadgeNumber", new JSONObject().put("badgeNumber", 5)));

        File image = file("gallery.jpg", "jpeg");
        assertEquals("sOK", im.callForPayload("saveImgToGallery", new JSONObject().put("imgUrl", "file://" + image.getPath())));
        Intent scan = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals(Uri.fromFile(image), scan.getData());

        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registers Gallery under the media store authority so that imageLoader's queries reach
        // its 25 rows.
        Robolectric.buildContentProvider(Gallery.class).create(info);
        JSONArray images = new JSONArray(im.callForPayload("imageLoader", new JSONObject()));
        // Of the 25 rows only 20 come back, and the first is row 0's _data path.
        assertEquals(20, images.length());
        assertEquals("/sdcard/DCIM/0.jpg", images.getJSONObject(0).getString("src"));

        File cached = new File(IMFileStorePath.MESSAGE_IMAGE, "old.jpg");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // Clears the directory of cached message images, here holding the one file made above.
        assertEquals("sOK", im.callForPayload("deleteLocalImgFile", new JSONObject()));
        assertFalse(cached.exists());
    }

    @Test
    public void badCallsGetErrors() throws Exception {
        // An unknown function name and a null argument both give a failure result starting with
        // F0.
        assertTrue(im.result(im.call("noSuchFunction", new JSONObject())).startsWith("F0"));
        assertTrue(im.result(im.call("loginIM", null)).startsWith("F0"));
    }

    /** The device's media store with 25 images (a host stand-in for the test). */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The standard media store column names, so the app's lookups by column name find
            // them.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_display_name", "_data", "_size"});
            // Returns the same 25 rows whatever the query asks for: ids 0 to 24 with paths
            // /sdcard/DCIM/<i>.jpg.
            for (int i = 0; i < 25; i++) {
                cursor.addRow(new Object[] {i, i + ".jpg", "/sdcard/DCIM/" + i + ".jpg", 1000 + i});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing and report that nothing changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
