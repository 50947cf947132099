/* Stand-in for Umeng analytics (an analytics service): plain, it records nothing. */
package com.umeng.analytics;

public class AnalyticsConfig {
    public static void setChannel(String channel) {
    }
}
