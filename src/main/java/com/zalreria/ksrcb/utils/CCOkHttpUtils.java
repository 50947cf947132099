/*
 * Builds one OkHttpClient per instance and sends the checkout's service calls through it
 * asynchronously. The client uses a TLS setup loaded from a BKS trust store in raw resources
 * whenever that load succeeds. getTimeStamp sends a GET. The other methods post a form to
 * CCBuildConfig.SVC_URL plus CCCache's getTrsParamsUrl, naming a service, "submit" as the method,
 * a version and the trade number. Responses reach the caller's Callback on an OkHttp worker
 * thread, not the main thread. getPaymentParam reads CCCache's selectedPayType, so that value must
 * be set before it is called.
 */
package com.zalreria.ksrcb.utils;

import android.content.Context;

import com.zalreria.ksrcb.CCCache;
import com.zalreria.ksrcb.constant.CCBuildConfig;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CCOkHttpUtils {
    /**
     * Built once in the constructor and shared by every request, so all calls use the same TLS
     * setup.
     */
    private OkHttpClient mOkHttpClient;

    /**
     * Returns the first X509TrustManager in the array, or null when there is none. The array
     * itself must not be null, because the loop reads it directly.
     */
    private static X509TrustManager chooseTrustManager(TrustManager[] trustManagers) {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }

    /**
     * Loads the raw "truststore" resource as a BKS key store and uses it both as key material and
     * as trust anchors, with the trust manager wrapped in MyTrustManager. Any failure, such as a
     * missing resource, a wrong password or an unsupported store type, is printed and turns the
     * result into null. The constructor treats null as a signal to keep OkHttp's defaults.
     */
    public static SSLParams getSSLSocketFactory(Context mContext) {
        String keyStorePass = "<KEYSTORE_PASSWORD>";
        SSLParams sslParams = new SSLParams();
        try {
            SSLContext sslContext;
            KeyStore keyStore = KeyStore.getInstance("BKS");
            // try-with-resources closes the resource stream even when load throws.
            try (InputStream is = mContext.getResources().openRawResource(MResource.getIdByName(mContext, "raw", "truststore"))) {
                keyStore.load(is, keyStorePass.toCharArray());
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password that opened the store is needed to read any private key entries
            // for the key managers.
            kmf.init(keyStore, keyStorePass.toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            X509TrustManager trustManager;
            // When the factory returns trust managers, MyTrustManager wraps the first X509 one.
            // Otherwise the fallback manager rejects every server.
            if (trustManagers != null) {
                trustManager = new MyTrustManager(chooseTrustManager(trustManagers), keyStore);//添加额外的验证
            } else {
                trustManager = new UnSafeTrustManager();
            }

            sslContext = SSLContext.getInstance("TLS");
            // Only the single wrapped trust manager is installed, so every server chain goes
            // through its checkServerTrusted. The null third argument lets the platform choose its
            // default SecureRandom.
            sslContext.init(kmf.getKeyManagers(), new TrustManager[]{trustManager}, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            sslParams.sslSocketFactory = sslSocketFactory;
            // The trust manager is returned with the factory because OkHttp's
            // sslSocketFactory(factory, trustManager) takes both, and they must match.
            sslParams.trustManager = trustManager;
        } catch (Exception e) {
            e.printStackTrace();
            sslParams = null;
        }

        return sslParams;
    }

    /**
     * Pairs a socket factory with the trust manager it was built from. getSSLSocketFactory returns
     * null rather than a half-filled instance.
     */
    public static class SSLParams {
        public SSLSocketFactory sslSocketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * Checks a server chain with defaultTrustManager first. Only if that throws
     * CertificateException does it try localTrustManager, whose exception then reaches the caller.
     */
    private static class MyTrustManager implements X509TrustManager {
        private X509TrustManager defaultTrustManager;
        private X509TrustManager localTrustManager;

        /**
         * defaultTrustManager is built here from localKeyStore through a new default-algorithm
         * factory, while localTrustManager is the one passed in.
         */
        public MyTrustManager(X509TrustManager localTrustManager, KeyStore localKeyStore)
                throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(localKeyStore);
            this.defaultTrustManager = chooseTrustManager(trustManagerFactory.getTrustManagers());
            this.localTrustManager = localTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                defaultTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException ce) {
                localTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Used only when the factory returns no trust managers. Its checkServerTrusted throws for
     * every chain, so each TLS handshake through it fails.
     */
    private static class UnSafeTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // 没有可用的信任库时拒绝所有服务端证书
            throw new CertificateException("No trust manager available");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Reads and parses the trust store on the calling thread each time an instance is created.
     */
    public CCOkHttpUtils(Context mContext) {
        SSLParams sslParams = getSSLSocketFactory(mContext);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Without the keystore's TLS setup the client keeps the platform's default trust.
        if (sslParams != null) {
            builder.sslSocketFactory(sslParams.sslSocketFactory, sslParams.trustManager);
        }
        mOkHttpClient = builder.build();
    }

    /**
     * enqueue returns at once, and the callback later receives either the response or the failure.
     */
    public void getTimeStamp(Callback callback) {
        String url = CCBuildConfig.SVC_URL + CCCache.getInstance().getTimeStamp;
        Request request = new Request.Builder()
                .url(url)
                .build();
        mOkHttpClient.newCall(request)
                .enqueue(callback);
    }

    /**
     * Queries a temporary order by trade number. All the POST methods here share the
     * getTrsParamsUrl endpoint and differ only in their form fields.
     */
    public void getOrderData(String tradeNo, Callback responseCallback) {
        String url = CCBuildConfig.SVC_URL + CCCache.getInstance().getTrsParamsUrl;
        RequestBody body = new FormBody.Builder()
                .add("service", "CheckStandTmpOrderQryService")
                .add("method", "submit")
                .add("version", "1.0.0.0")
                .add("TradeNo", tradeNo)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        mOkHttpClient.newCall(request)
                .enqueue(responseCallback);
    }

    public void getPaymentParam(String tradeNo, Callback responseCallback) {
        String url = CCBuildConfig.SVC_URL + CCCache.getInstance().getTrsParamsUrl;

        RequestBody body;
        // Chooses the form by selectedPayType, compared without regard to case: "ALPA" and "WECH"
        // each select their own service, and any other value, including null, falls through to
        // UnionAppPayService. For example, "wech" sends CheckStandWechatAppPayService with an
        // extra AppName field.
        if ("ALPA".equalsIgnoreCase(CCCache.getInstance().selectedPayType)) {
            body = new FormBody.Builder()
                    .add("service", "CheckStandAlipayAppPayService")
                    .add("method", "submit")
                    .add("version", "1.0.0.0")
                    .add("JFPayFlag", "false")
                    .add("TradeNo", tradeNo)
                    .build();
        } else if ("WECH".equalsIgnoreCase(CCCache.getInstance().selectedPayType)) {
            body = new FormBody.Builder()
                    .add("service", "CheckStandWechatAppPayService")
                    .add("method", "submit")
                    .add("version", "1.0.0.0")
                    .add("JFPayFlag", "false")
                    .add("TradeNo", tradeNo)
                    .add("AppName", "示例应用")
                    .build();
        } else {
            body = new FormBody.Builder()
                    .add("service", "UnionAppPayService")
                    .add("method", "submit")
                    .add("version", "1.0.0.0")
                    .add("JFPayFlag", "false")
                    .add("TradeNo", tradeNo)
                    .build();
        }
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        mOkHttpClient.newCall(request)
                .enqueue(responseCallback);
    }

    public void getCardPaymentRes(String cardNo, String authCode, String tradeNo, String password, Callback responseCallback) {
        String url = CCBuildConfig.SVC_URL + CCCache.getInstance().getTrsParamsUrl;
        RequestBody body;
        if (StringUtils.isEmpty(authCode)) {
            body = new FormBody.Builder()
                    .add("service", "CheckStandBankPayService")
                    .add("method", "submit")
                    .add("version", "1.0.0.1")
                    .add("JFPayFlag", "false")
                    .add("AcctNo", cardNo)
                    .add("TrsPassword", password)
                    .add("TradeNo", tradeNo)
                    .build();
        } else {
            body = new FormBody.Builder()
                    .add("service", "CheckStandBankPayService")
                    .add("method", "submit")
                    .add("version", "1.0.0.0")
                    .add("JFPayFlag", "false")
                    .add("TrsPassword", password)
                    .add("TradeNo", tradeNo)
                    .add("AuthCode", authCode)
                    .build();
        }
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        mOkHttpClient.newCall(request)
                .enqueue(responseCallback);
    }

    /**
     * Asks for the order's current state. Unlike the pay calls, it sends no JFPayFlag.
     */
    public void checkStatePayment(String tradeNo, Callback responseCallback) {
        String url = CCBuildConfig.SVC_URL + CCCache.getInstance().getTrsParamsUrl;
        RequestBody body = new FormBody.Builder()
                .add("service", "CheckStandOrderStateCheckStateService")
                .add("method", "submit")
                .add("version", "1.0.0.0")
                .add("TradeNo", tradeNo)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        mOkHttpClient.newCall(request)
                .enqueue(responseCallback);
    }

    /**
     * Asks the server to close the order. The result arrives only through the callback, so the
     * order cannot be assumed closed when this method returns.
     */
    public void closePayment(String tradeNo, Callback responseCallback) {
        String url = CCBuildConfig.SVC_URL + CCCache.getInstance().getTrsParamsUrl;
        RequestBody body = new FormBody.Builder()
                .add("service", "CheckStandOrderCloseService")
                .add("method", "submit")
                .add("version", "1.0.0.0")
                .add("TradeNo", tradeNo)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        mOkHttpClient.newCall(request)
                .enqueue(responseCallback);
    }

    /**
     * Queries the notification record for the order, with JFPayFlag set to false as in the pay
     * calls.
     */
    public void getStandNotifyOrder(String tradeNo, Callback responseCallback) {
        String url = CCBuildConfig.SVC_URL + CCCache.getInstance().getTrsParamsUrl;
        RequestBody body = new FormBody.Builder()
                .add("service", "CheckStandNotifyOrderQryService")
                .add("method", "submit")
                .add("version", "1.0.0.0")
                .add("JFPayFlag", "false")
                .add("TradeNo", tradeNo)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        mOkHttpClient.newCall(request)
                .enqueue(responseCallback);
    }

    public void getSMSCode(String cardNo, String mobileNo, String tradeNo, Callback responseCallback) {
        String url = CCBuildConfig.SVC_URL + CCCache.getInstance().getTrsParamsUrl;
        // LogUtils.w prints the URL only while CCCache's isTestMode is set.
        LogUtils.w("url:" + url);
        // Requests an SMS for the given card, mobile number and trade through
        // CheckStandSendSmsService.
        RequestBody body = new FormBody.Builder()
                .add("service", "CheckStandSendSmsService")
                .add("method", "submit")
                .add("version", "1.0.0.0")
                .add("AcctNo", cardNo)
                .add("MobileNo", mobileNo)
                .add("TradeNo", tradeNo)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        mOkHttpClient.newCall(request)
                .enqueue(responseCallback);
    }

    public void checkSMSCode(String cardNo, String mobileNo, String veriCode, String tradeNo, Callback responseCallback) {
        String url = CCBuildConfig.SVC_URL + CCCache.getInstance().getTrsParamsUrl;
        // Sends the entered code as MobileToken, together with the card number, mobile number and
        // trade number, to CheckStandPayVerifyService.
        RequestBody body = new FormBody.Builder()
                .add("service", "CheckStandPayVerifyService")
                .add("method", "submit")
                .add("version", "1.0.0.0")
                .add("JFPayFlag", "false")
                .add("AcctNo", cardNo)
                .add("MobileNo", mobileNo)
                .add("MobileToken", veriCode)
                .add("TradeNo", tradeNo)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        mOkHttpClient.newCall(request)
                .enqueue(responseCallback);
    }
}
