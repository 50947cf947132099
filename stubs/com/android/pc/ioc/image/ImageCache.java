/*
 * Stand-in for the LoonAndroid IOC framework's image cache (not served): plain, the app only
 * configures it.
 */
package com.android.pc.ioc.image;

import android.content.Context;

public class ImageCache {

    public static class ImageCacheParams {
        public ImageCacheParams(Context context, String diskCacheName) {
        }

        public void setMemCacheSizePercent(float percent) {
        }
    }
}
