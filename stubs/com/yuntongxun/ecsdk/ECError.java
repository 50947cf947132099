/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk;

/** A call's result: errorCode 200 is success. Never null in a callback. */
public class ECError {
    public final int errorCode;

    public ECError(int errorCode) {
        this.errorCode = errorCode;
    }
}
