/* Stand-in for the RTC SDK (native, not served): only the members the app calls. */
package rtc.sdk.iface;

import android.content.Context;
import android.view.SurfaceView;

/** One call, as one side sees it. */
public interface Connection {
    /** {"uri": the other side's address, "t": call type, "ci": the caller's info}. */
    String info();

    void setIncomingListener(ConnectionListener listener);

    void accept(int callType);

    /** Turns down an incoming call as busy. */
    void reject();

    void disconnect();

    /** The local camera view (a CameraTextureView) or the remote video view. */
    SurfaceView createVideoView(boolean local, Context context, boolean overlay);

    void buildVideo(SurfaceView remote);

    void resetVideoViews();

    /** 0 the front camera, 1 the back one. */
    void setCamera(int index);

    void setMuted(boolean muted);
}
