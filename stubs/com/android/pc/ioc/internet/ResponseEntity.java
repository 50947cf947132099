/*
 * Stand-in for the LoonAndroid IOC framework (not served): a request's answer, status 0 when the
 * server answered 2xx, 1 on any failure.
 */
package com.android.pc.ioc.internet;

public class ResponseEntity {
    private final int status;
    private final String content;

    public ResponseEntity(int status, String content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public String getContentAsString() {
        return content;
    }
}
