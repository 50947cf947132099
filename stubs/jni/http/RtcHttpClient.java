/* Stand-in for the RTC SDK's token client (native, not served): only the members the app calls. */
package jni.http;

public class RtcHttpClient {
    /** The capabilities a token grants: calls in and out. */
    public static final String grantedCapabiltyID = "100<200<301<302<303<304<400";
}
