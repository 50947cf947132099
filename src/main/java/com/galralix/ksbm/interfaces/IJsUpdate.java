/*
 * Declares one method, checkJsUpdate, for triggering a JS version check.
 */
package com.galralix.ksbm.interfaces;

/**
 * @desc 检查js版本接口
 */
public interface IJsUpdate {
    public abstract void checkJsUpdate();
}
