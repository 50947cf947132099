/*
 * Lists the IM settings, each bound to a fixed string key that getId returns for storing that
 * setting.
 */
package com.galralix.ksbm.plugin.imManager;

/**
 * IM 设置项及其存储键
 */
public enum IMPreferenceSettings {
    /** 新消息声音提醒 */
    SETTINGS_NEW_MSG_SOUND("com.galralix.ksbm.setting_new_msg_sound"),
    /** 新消息振动提醒 */
    SETTINGS_NEW_MSG_SHAKE("com.galralix.ksbm.setting_new_msg_shake");

    /**
     * Each value needs its own key; two settings sharing one would read and write the same stored
     * entry.
     */
    private final String id;

    IMPreferenceSettings(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
