/* Stand-in for the RTC SDK (native, not served): only the members the app calls. */
package rtc.sdk.common;

public class RtcConst {
    public static final int UEType_Any = 0;
    public static final int UEType_Current = 1;
    public static final int CallType_Audio = 1;
    public static final int CallType_Video = 2;
    public static final int CallType_A_V = 3;
}
