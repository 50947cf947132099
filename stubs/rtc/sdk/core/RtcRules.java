/* Stand-in for the RTC SDK (native, not served): only the members the app calls. */
package rtc.sdk.core;

public class RtcRules {
    private static final String SCHEME = "rtc:";

    /** A user's address: "rtc:<user>;ue=<type>". */
    public static String UserToRemoteUri_new(String user, int ueType) {
        return SCHEME + user + ";ue=" + ueType;
    }

    /** The user an address names. */
    public static String RemoteUriToUser(String uri) {
        String user = uri.startsWith(SCHEME) ? uri.substring(SCHEME.length()) : uri;
        int semicolon = user.indexOf(';');
        return semicolon < 0 ? user : user.substring(0, semicolon);
    }
}
