/* Stand-in for the RTC SDK (native, not served): only the members the app calls. */
package rtc.sdk.iface;

public interface GroupCallListener {
    void onResponse(int code, String info);

    void onNotify(String info);

    void onCreate(Connection conn);
}
