/*
 * Stand-in for the RTC call service (a server that can't be had), used by the RTC SDK stand-in
 * and driven by a run through a peer user. In process: it issues capability tokens, registers
 * devices (state 200, -1500 when released) and routes calls between a device and a peer, who can
 * answer, refuse (603), be busy (486), be offline (480, not registered), not answer (408), hang up
 * and call the device's user. Every callback to the app comes on the main looper, after the call
 * that causes it has returned. Camera and video are a device and a renderer: plain views.
 */
package rtcservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.videoengine.CameraTextureView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import rtc.sdk.common.RtcConst;
import rtc.sdk.core.RtcRules;
import rtc.sdk.iface.Connection;
import rtc.sdk.iface.ConnectionListener;
import rtc.sdk.iface.Device;
import rtc.sdk.iface.DeviceListener;
import rtc.sdk.iface.GroupMgr;

public final class RtcService {
    public static final int ENDED = 200;
    public static final int NO_ANSWER = 408;
    public static final int OFFLINE = 480;
    public static final int BUSY = 486;
    public static final int CANCELLED = 487;
    public static final int REFUSED = 603;
    public static final int RELEASED = -1500;
    public static final int BAD_TOKEN = 403;

    private static final RtcService INSTANCE = new RtcService();

    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, AppDevice> devices = new HashMap<>();
    private final Map<String, Peer> peers = new HashMap<>();

    public static RtcService get() {
        return INSTANCE;
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Forgets every token, device and peer. */
    public synchronized void reset() {
        tokens.clear();
        devices.clear();
        peers.clear();
    }

    // ---- tokens and devices ----

    public synchronized JSONObject capabilityToken(String userId) {
        try {
            if (userId == null || userId.isEmpty()) {
                return new JSONObject().put("code", "-1").put("reason", "no user");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, userId);
            return new JSONObject().put("code", "0").put("reason", "OK").put("capabilityToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized Device register(String user, String token, final DeviceListener listener) {
        AppDevice device = new AppDevice(user, listener);
        final int state = user.equals(tokens.get(token)) ? 200 : BAD_TOKEN;
        if (state == 200) {
            devices.put(user, device);
        }
        post(() -> listener.onDeviceStateChanged(state));
        return device;
    }

    public synchronized boolean isRegistered(String user) {
        return devices.containsKey(user);
    }

    /** The registered device of an account, as a peer calls it. */
    private synchronized AppDevice device(String user) {
        return devices.get(user);
    }

    // ---- calls ----

    /** One call between a device of the app and a peer. */
    public final class Call implements Connection {
        final Peer peer;
        final String info;
        ConnectionListener listener;
        boolean connected;
        boolean ended;
        int camera = -1;
        boolean muted;

        Call(Peer peer, String info, ConnectionListener listener) {
            this.peer = peer;
            this.info = info;
            this.listener = listener;
        }

        @Override
        public String info() {
            return info;
        }

        @Override
        public void setIncomingListener(ConnectionListener listener) {
            this.listener = listener;
        }

        /** The app answers the peer's call. */
        @Override
        public void accept(int callType) {
            if (ended || connected) {
                return;
            }
            connected = true;
            peer.last = "answered";
            post(() -> {
                listener.onConnected();
                listener.onVideo();
            });
        }

        @Override
        public void reject() {
            end(BUSY);
        }

        /** The app hangs up: before an answer the peer hears a refusal, after it the end. */
        @Override
        public void disconnect() {
            end(connected ? ENDED : REFUSED);
        }

        private void end(int code) {
            if (!ended) {
                ended = true;
                peer.last = "ended " + code;
                peer.call = null;
            }
        }

        /** The peer's side ends the call; the app hears the code. */
        void endFromPeer(final int code) {
            if (ended) {
                return;
            }
            ended = true;
            peer.call = null;
            final ConnectionListener l = listener;
            post(() -> l.onDisconnected(code));
        }

        @Override
        public SurfaceView createVideoView(boolean local, Context context, boolean overlay) {
            return local ? new CameraTextureView(context) : new SurfaceView(context);
        }

        @Override
        public void buildVideo(SurfaceView remote) {
        }

        @Override
        public void resetVideoViews() {
        }

        @Override
        public void setCamera(int index) {
            camera = index;
        }

        @Override
        public void setMuted(boolean muted) {
            this.muted = muted;
        }
    }

    private final class AppDevice implements Device {
        final String user;
        final DeviceListener listener;
        final GroupMgr group = new GroupMgr();

        AppDevice(String user, DeviceListener listener) {
            this.user = user;
            this.listener = listener;
        }

        @Override
        public GroupMgr getGroup() {
            return group;
        }

        /** Calls the user the info's "uri" names: a peer rings, anyone else is offline. */
        @Override
        public Connection connect(String info, final ConnectionListener listener) {
            String callee;
            try {
                callee = RtcRules.RemoteUriToUser(new JSONObject(info).getString("uri"));
            } catch (JSONException e) {
                return null;
            }
            Peer peer;
            synchronized (RtcService.this) {
                peer = peers.get(callee);
            }
            if (peer == null) {
                Call call = new Call(new Peer(callee), info, listener);
                call.endFromPeer(OFFLINE);
                return call;
            }
            Call call = new Call(peer, info, listener);
            if (peer.call != null) {
                call.endFromPeer(BUSY);
                return call;
            }
            peer.call = call;
            peer.incoming = true;
            peer.last = "ringing";
            post(listener::onConnecting);
            return call;
        }

        @Override
        public void release() {
            synchronized (RtcService.this) {
                devices.remove(user);
            }
            post(() -> listener.onDeviceStateChanged(RELEASED));
        }
    }

    // ---- peers ----

    /** A peer user that a run drives; registered while it exists. */
    public synchronized Peer peer(String user) {
        Peer peer = new Peer(user);
        peers.put(user, peer);
        return peer;
    }

    public final class Peer {
        public final String user;
        Call call;
        boolean incoming;
        String last = "";

        Peer(String user) {
            this.user = user;
        }

        /** What last happened to the peer's call: "ringing", "answered", "ended <code>". */
        public String last() {
            return last;
        }

        /** The camera the app sends video from (-1 none chosen), and whether it is muted. */
        public int appCamera() {
            return call == null ? -1 : call.camera;
        }

        public boolean appMuted() {
            return call != null && call.muted;
        }

        /** Answers the app's call. */
        public void answer() {
            final Call c = call;
            if (c == null || !incoming || c.connected) {
                throw new IllegalStateException("no call ringing");
            }
            c.connected = true;
            last = "answered";
            post(() -> {
                c.listener.onConnected();
                c.listener.onVideo();
            });
        }

        public void refuse() {
            endRinging(REFUSED);
        }

        public void busy() {
            endRinging(BUSY);
        }

        public void noAnswer() {
            endRinging(NO_ANSWER);
        }

        private void endRinging(int code) {
            if (call == null || call.connected) {
                throw new IllegalStateException("no call ringing");
            }
            last = "ended " + code;
            call.endFromPeer(code);
        }

        /** Ends the call: the app hears 200 after an answer, 487 while its phone still rings. */
        public void hangup() {
            if (call == null) {
                throw new IllegalStateException("no call");
            }
            last = "ended";
            call.endFromPeer(call.connected ? ENDED : CANCELLED);
        }

        /** Calls the app's user with "nick;sex;avatar"; false when that user is offline. */
        public boolean call(String appUser, String callerInfo) {
            final AppDevice device = device(appUser);
            if (device == null) {
                last = "ended " + OFFLINE;
                return false;
            }
            try {
                JSONObject info = new JSONObject().put("uri", RtcRules.UserToRemoteUri_new(user, RtcConst.UEType_Any))
                        .put("t", RtcConst.CallType_A_V).put("ci", callerInfo);
                final Call c = new Call(this, info.toString(), null);
                call = c;
                incoming = false;
                last = "ringing";
                post(() -> device.listener.onNewCall(c));
                return true;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
