/* Stand-in for the RTC SDK (native, not served): only the members the app calls. */
package rtc.sdk.iface;

public interface ConnectionListener {
    void onConnecting();

    void onConnected();

    /** 200 ended, 408 no answer, 480 offline, 486 busy, 487 cancelled, 603 refused. */
    void onDisconnected(int code);

    void onVideo();

    void onNetStatus(int msg, String info);
}
