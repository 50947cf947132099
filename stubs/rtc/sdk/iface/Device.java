/* Stand-in for the RTC SDK (native, not served): only the members the app calls. */
package rtc.sdk.iface;

/** An account registered with the call service. */
public interface Device {
    GroupMgr getGroup();

    Connection connect(String info, ConnectionListener listener);

    void release();
}
