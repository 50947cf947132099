/* Stand-in for the RTC SDK (native, not served): only the members the app calls. */
package rtc.sdk.iface;

public interface ClientListener {
    /** 0 when the client is ready. */
    void onInit(int result);
}
