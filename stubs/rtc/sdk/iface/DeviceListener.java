/* Stand-in for the RTC SDK (native, not served): only the members the app calls. */
package rtc.sdk.iface;

public interface DeviceListener {
    /** 200 registered, -1500 released, other values a failed registration. */
    void onDeviceStateChanged(int result);

    void onSendIm(int result);

    void onReceiveIm(String from, String mime, String content);

    void onNewCall(Connection conn);

    void onQueryStatus(int result, String info);
}
