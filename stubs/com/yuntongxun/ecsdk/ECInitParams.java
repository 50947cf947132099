/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk;

import java.util.HashMap;
import java.util.Map;

/** Login parameters. */
public class ECInitParams {
    public enum LoginMode {
        AUTO, FORCE_LOGIN
    }

    public enum LoginAuthType {
        NORMAL_AUTH, PASSWORD_AUTH
    }

    private final Map<String, Object> params = new HashMap<>();

    public static ECInitParams createParams() {
        return new ECInitParams();
    }

    public void reset() {
        params.clear();
    }

    public Map<String, Object> getInitParams() {
        return params;
    }

    public void setAppKey(String appKey) {
        params.put("appKey", appKey);
    }

    public void setToken(String token) {
        params.put("token", token);
    }

    public void setUserid(String userId) {
        params.put("userId", userId);
    }

    public void setPwd(String pwd) {
        params.put("pwd", pwd);
    }

    public void setMode(LoginMode mode) {
        params.put("mode", mode);
    }

    public void setAuthType(LoginAuthType authType) {
        params.put("authType", authType);
    }

    String get(String key) {
        Object value = params.get(key);
        return value == null ? null : value.toString();
    }

    /** App key, token and user id are needed, and the password too for PASSWORD_AUTH. */
    public boolean validate() {
        boolean ok = notEmpty(get("appKey")) && notEmpty(get("token")) && notEmpty(get("userId"));
        return ok && (params.get("authType") != LoginAuthType.PASSWORD_AUTH || notEmpty(get("pwd")));
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
