/*
 * Stand-in for the LoonAndroid IOC framework (not served): a download's progress or result, as
 * posted on the event bus. Status 0 progress, 2 failed, 3 done.
 */
package com.android.pc.ioc.download;

public class FileResultEntity {
    private final int status;
    private final int progress;

    public FileResultEntity(int status, int progress) {
        this.status = status;
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
