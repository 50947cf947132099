/*
 * Stand-in for the LoonAndroid IOC framework (not served by any registry): only the members this
 * app calls. Ioc keeps the application that the other stand-in helpers work with.
 */
package com.android.pc.ioc.app;

import android.app.Application;

public class Ioc {
    private static final Ioc IOC = new Ioc();
    private Application application;

    public static Ioc getIoc() {
        return IOC;
    }

    public void init(Application app) {
        application = app;
    }

    public Application getApplication() {
        return application;
    }
}
