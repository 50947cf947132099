/*
 * Android application class that, on process start, initializes the Ioc framework, saves itself as
 * a static instance, hands itself to the IM manager, registers an image cache and builds a shared
 * fixed-size thread pool. Other code reaches the pool through getInstance().getService(), so both
 * return null until onCreate has run.
 */
package com.galralix.ksbm.application;

import android.app.Application;

import com.android.pc.ioc.app.Ioc;
import com.android.pc.ioc.image.ImageCache;
import com.android.pc.ioc.image.ImageLoadManager;
import com.galralix.ksbm.plugin.imManager.IMAppManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KymhApp extends Application {
    private static final int THEAD_POOL_SIZE = 5;
    private ExecutorService service = null;
    /**
     * @notice 单例
     */
    public static KymhApp app = null;

    public static KymhApp getInstance() {
        if (app == null) {

        }
        return app;
    }

    @Override
    public void onCreate() {
        Ioc.getIoc().init(this);
        super.onCreate();
        app = this;

        IMAppManager.setContext(app);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "images");
        cacheParams.setMemCacheSizePercent(0.01f);
        ImageLoadManager.instance().addImageCache(cacheParams);

        init();
    }

    private void init() {
        app = this;
        int cpuNums = Runtime.getRuntime().availableProcessors();
        // Pool size is processor count times five, e.g. 4 cores give 20 threads.
        setService(Executors.newFixedThreadPool(cpuNums * THEAD_POOL_SIZE));
    }

    public ExecutorService getService() {
        return service;
    }

    public void setService(ExecutorService service) {
        this.service = service;
    }
}
