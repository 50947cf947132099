/* Stand-in for the RTC SDK (native, not served): only the members the app calls. */
package rtc.sdk.common;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkSettings {
    /** The device settings the app completes with its account. */
    public static JSONObject defaultDeviceSetting() throws JSONException {
        return new JSONObject().put("acc.type", RtcConst.UEType_Current).put("srtp.mode", 0);
    }
}
