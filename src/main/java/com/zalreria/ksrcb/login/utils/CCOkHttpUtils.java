/*
 * Builds one OkHttp client per instance, using the socket factory and trust manager from the
 * CCOkHttpUtils in the utils package. It sends the timestamp query as a GET and the login as a
 * POST, both to paths under CCConstants.SVC_URL. Both calls return at once, and results arrive
 * only through the given Callback.
 */
package com.zalreria.ksrcb.login.utils;

import android.content.Context;

import com.zalreria.ksrcb.login.CCConstants;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 登录接口的请求，使用支付 SDK 同一个由 raw/truststore 建立的 TLS 客户端；回调在 OkHttp 的线程上
 */
public class CCOkHttpUtils {
    private static final String TIMESTAMP_PATH = "/at/plugins/Timestamp/Query.json";
    private static final String LOGIN_PATH = "/at/auth/login/Process.json";
    private final OkHttpClient mOkHttpClient;

    public CCOkHttpUtils(Context context) {
        com.zalreria.ksrcb.utils.CCOkHttpUtils.SSLParams sslParams =
                com.zalreria.ksrcb.utils.CCOkHttpUtils.getSSLSocketFactory(context);
        mOkHttpClient = new OkHttpClient.Builder()
                .sslSocketFactory(sslParams.sslSocketFactory, sslParams.trustManager)
                .build();
    }

    public void getTimeStamp(Callback callback) {
        Request request = new Request.Builder().url(CCConstants.SVC_URL + TIMESTAMP_PATH).build();
        // enqueue does not block; the callback later receives either the response or the failure.
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    public void doSubmitLogin(RequestBody body, Callback callback) {
        // The caller builds the body, and its content type and fields are sent unchanged.
        Request request = new Request.Builder().url(CCConstants.SVC_URL + LOGIN_PATH).post(body).build();
        mOkHttpClient.newCall(request).enqueue(callback);
    }
}
