/*
 * Carries login parameters read from page JSON. There are no setters and no constructor arguments,
 * so the private fields can only be filled reflectively by a deserializer that matches the
 * underscored names; otherwise every getter returns null.
 */
package com.galralix.ksbm.plugin.imManager;

/**
 * IM 登录参数，字段名与页面传来的 JSON 键一致
 */
public class IMKitLoginBean {
    private String app_key;
    private String app_token;
    private String voip_account;
    private String voip_password;
    private String user_name;

    public String getApp_key() {
        return app_key;
    }

    public String getApp_token() {
        return app_token;
    }

    public String getVoip_account() {
        return voip_account;
    }

    public String getVoip_password() {
        return voip_password;
    }

    public String getUser_name() {
        return user_name;
    }
}
