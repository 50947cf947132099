/*
 * Constants for the RTC plugin: broadcast action names, call outcome labels, token message codes
 * and app credentials.
 */
package com.galralix.ksbm.plugin.RTCPlugin.util;

public class RTCConstantUtil {
	/**
	 * The video activity registers for this action and reads its int extra "mCListener": 2 ends
	 * the call and 3 opens the video page.
	 */
	public final static String BROADCAST_CALLING_ACTION = "com.galralix.ksbm.incall";
	public final static String RECIEVER_ACTION = "com.galralix.ksbm.incall_reviever";
	public final static String ERROR = "ERROR";
	public final static String OFFLINE = "OFFLINE";
	public final static String REFUSED = "REFUSED";
	public final static String NOANSWER = "NOANSWER";
	public final static String CANCELED = "CANCELED";
	public final static String COMPLETE = "COMPLETED";
	public final static String BEREFUSED = "BEREFUSED";
	public final static String BROADCAST_RELOGIN_SERVICE = "com.galralix.ksbm.get_token";

	public final static String RTC_TOKEN = "rtc_token";
	public static final int MSG_GETTOKEN_ERROR = 1003;
	public static final int MSG_GETTOKEN_SUCCESS = 1004;
	/**
	 * Unlike the other fields, these three are not final, so they can be reassigned at runtime.
	 */
	public static String APP_ID = "YOUR_APP_ID";
	public static String APP_KEY = "YOUR_APP_KEY";
	public static String token = "8100";
	
	public final static String CALL = "call";
	public final static String CALLED = "caller";
}
