/* Stand-in for the RTC SDK (native, not served): only the members the app calls. */
package rtc.sdk.iface;

import android.content.Context;
import android.media.AudioManager;

public interface RtcClient {
    void initialize(Context context, ClientListener listener);

    boolean isInitialized();

    void setAudioCodec(int codec);

    void setVideoCodec(int codec);

    void setVideoAttr(int attr);

    Device createDevice(String settings, DeviceListener listener);

    void enableSpeaker(AudioManager audioManager, boolean speaker);

    void release();
}
