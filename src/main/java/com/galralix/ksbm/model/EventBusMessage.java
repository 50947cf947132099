/*
 * Holds enum constants for splash-screen and version-check events sent as messages.
 */
package com.galralix.ksbm.model;

/**
 * @desc 消息事件
 */
public class EventBusMessage {
    public static enum SPLASH_SCREEN {
        show, hide,beforeHide
    }

    public static enum VERSION_CHECK {
        check, newVersionFlag
    }

}
