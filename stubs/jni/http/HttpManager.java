/* Stand-in for the RTC SDK's token client (native, not served): asks the call service stand-in. */
package jni.http;

import org.json.JSONException;
import org.json.JSONObject;

import rtcservice.RtcService;

public class HttpManager {
    private static final HttpManager INSTANCE = new HttpManager();

    public static HttpManager getInstance() {
        return INSTANCE;
    }

    public JSONObject CreateTokenJson(int type, String userId, String capabilities, String extra) {
        try {
            return new JSONObject().put("type", type).put("userId", userId).put("grantedCapabiltyID", capabilities);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Blocking: {"code": "0" on success, "reason", "capabilityToken"}. */
    public HttpResult getCapabilityToken(JSONObject request, String appId, String appKey) {
        if (request == null) {
            return new HttpResult(null, "no request");
        }
        // appId and appKey are ignored; the token comes from the in-process call service, not from
        // an HTTP request.
        return new HttpResult(RtcService.get().capabilityToken(request.optString("userId")), null);
    }
}
