/*
 * Stand-in for the LoonAndroid IOC framework (not served): the key that picks the @InjectHttp
 * method which receives a request's answer.
 */
package com.android.pc.ioc.internet;

public class InternetConfig {
    private int key;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }
}
