/*
 * Read-only wrapper for a version check reply: a success flag and a Data payload.
 */
package com.galralix.ksbm.model;

/**
 * @desc 版本检查接口的返回，字段名与 JSON 键 success、data 一致
 */
public class VersionInfo {
    private boolean success;
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    public Data getData() {
        return data;
    }
}
