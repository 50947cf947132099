/* Stand-in for the RTC SDK (native, not served): only the members the app calls. */
package rtc.sdk.clt;

import android.content.Context;
import android.media.AudioManager;

import org.json.JSONException;
import org.json.JSONObject;

import rtc.sdk.iface.ClientListener;
import rtc.sdk.iface.Device;
import rtc.sdk.iface.DeviceListener;
import rtc.sdk.iface.RtcClient;
import rtcservice.RtcService;

/** The client: devices register with the call service stand-in. The speaker is the device's. */
public class RtcClientImpl implements RtcClient {
    private boolean initialized;

    @Override
    public void initialize(Context context, final ClientListener listener) {
        initialized = true;
        // Always reports success (0) through RtcService, with no native engine behind it; the
        // codec and video setters below ignore their arguments.
        RtcService.post(() -> listener.onInit(0));
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void setAudioCodec(int codec) {
    }

    @Override
    public void setVideoCodec(int codec) {
    }

    @Override
    public void setVideoAttr(int attr) {
    }

    /** Registers "acc.user" with the token in "acc.pwd"; the state follows on the listener. */
    @Override
    public Device createDevice(String settings, DeviceListener listener) {
        try {
            JSONObject json = new JSONObject(settings);
            return RtcService.get().register(json.getString("acc.user"), json.getString("acc.pwd"), listener);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void enableSpeaker(AudioManager audioManager, boolean speaker) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(speaker);
        }
    }

    @Override
    public void release() {
        initialized = false;
    }
}
