/*
 * Plain mutable holder for a version-check result, split into a shell part and a JS part, each
 * with a state int and a download URL. The shell part carries its version as a name string plus
 * update text, while the JS version is numeric. There is no validation, so ints stay 0 and strings
 * stay null until their setters are called.
 */
package com.galralix.ksbm.model;

/**
 * @desc 版本更新的model
 */
public class Data {
    private int shellState;
    private String shellNewVersionName;
    private String shellUpdateInfo;
    private int jsState;
    private int jsVersion;
    private String jsDownUrl;
    private String shellDownUrl;

    public int getShellState() {
        return shellState;
    }

    public void setShellState(int shellState) {
        this.shellState = shellState;
    }

    public String getShellNewVersionName() {
        return shellNewVersionName;
    }

    public void setShellNewVersionName(String shellNewVersionName) {
        this.shellNewVersionName = shellNewVersionName;
    }

    public String getShellUpdateInfo() {
        return shellUpdateInfo;
    }

    public void setShellUpdateInfo(String shellUpdateInfo) {
        this.shellUpdateInfo = shellUpdateInfo;
    }

    public int getJsState() {
        return jsState;
    }

    public void setJsState(int jsState) {
        this.jsState = jsState;
    }

    public int getJsVersion() {
        return jsVersion;
    }

    public void setJsVersion(int jsVersion) {
        this.jsVersion = jsVersion;
    }

    public String getJsDownUrl() {
        return jsDownUrl;
    }

    public void setJsDownUrl(String jsDownUrl) {
        this.jsDownUrl = jsDownUrl;
    }

    public String getShellDownUrl() {
        return shellDownUrl;
    }

    public void setShellDownUrl(String shellDownUrl) {
        this.shellDownUrl = shellDownUrl;
    }
}
