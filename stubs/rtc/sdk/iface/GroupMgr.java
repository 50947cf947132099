/* Stand-in for the RTC SDK (native, not served): only the members the app calls. */
package rtc.sdk.iface;

/** Group calls: the call service stand-in has none, so the listener is only kept. */
public class GroupMgr {
    private GroupCallListener listener;

    public void setGroupCallListener(GroupCallListener listener) {
        this.listener = listener;
    }
}
