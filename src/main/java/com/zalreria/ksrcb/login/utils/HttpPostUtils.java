/*
 * Gives xUtils requests the same socket factory as the OkHttp client. It also installs, once per
 * process, a default HttpsURLConnection hostname verifier. That verifier accepts the host of
 * CCConstants.SVC_URL by name and hands every other host to the verifier that was default before.
 */
package com.zalreria.ksrcb.login.utils;

import android.content.Context;
import android.net.Uri;

import com.zalreria.ksrcb.login.CCConstants;
import com.zalreria.ksrcb.utils.CCOkHttpUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * xUtils 请求用的 TLS 设置：与 OkHttp 客户端同一个信任库
 */
public class HttpPostUtils {

    /**
     * @return 由 raw/truststore 建立的 SSLSocketFactory，建立失败时为 null
     */
    public static SSLSocketFactory getSSLSocketFactory(Context context) {
        CCOkHttpUtils.SSLParams params = CCOkHttpUtils.getSSLSocketFactory(context);
        return params == null ? null : params.sslSocketFactory;
    }

    /**
     * Holds the previous default verifier; once it is set it also marks the replacement as
     * installed, which together with synchronized makes repeated calls do nothing.
     */
    private static HostnameVerifier platform;

    /**
     * 登录服务器的主机按名称核对通过；其他主机仍由系统的校验器判断
     */
    public static synchronized void setHostnameVerifyer() {
        if (platform != null) {
            return;
        }
        platform = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // The host is read from SVC_URL on every check, so a later change takes effect
                // without reinstalling. A null URL makes svcHost null and equals false, so the
                // platform verifier decides.
                String svcHost = CCConstants.SVC_URL == null ? null : Uri.parse(CCConstants.SVC_URL).getHost();
                return hostname.equals(svcHost) || platform.verify(hostname, session);
            }
        });
    }
}
