/* Stand-in for the RTC SDK's camera preview (a device): a plain view that lets the code run. */
package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class CameraTextureView extends SurfaceView {
    public CameraTextureView(Context context) {
        super(context);
    }
}
