/*
 * Stand-in for the LoonAndroid IOC framework's image loader (not served): plain, the app only
 * configures it.
 */
package com.android.pc.ioc.image;

public class ImageLoadManager {
    private static final ImageLoadManager INSTANCE = new ImageLoadManager();

    public static ImageLoadManager instance() {
        return INSTANCE;
    }

    public void addImageCache(ImageCache.ImageCacheParams params) {
    }
}
