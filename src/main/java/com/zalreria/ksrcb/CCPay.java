/*
 * Starts a payment. getInstance stores the host Activity, and reqPaymentAsync applies the server
 * mode, keeps the callback and fetches the order through CCOkHttpUtils.getOrderData. A usable
 * reply opens CCPaySelectedActivity with the raw response and the order token. Failures go to the
 * static payCallback, which later screens such as CCPayFailActivity also call, and clear drops
 * both static references.
 */
package com.zalreria.ksrcb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alipay.sdk.app.EnvUtils;
import com.zalreria.ksrcb.activity.CCPaySelectedActivity;
import com.zalreria.ksrcb.constant.CCBuildConfig;
import com.zalreria.ksrcb.entity.CCPayResult;
import com.zalreria.ksrcb.utils.CCOkHttpUtils;
import com.zalreria.ksrcb.utils.CCPayProgressDialogUtils;
import com.zalreria.ksrcb.utils.LogUtils;
import com.zalreria.ksrcb.utils.StringUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 支付的主类
 */
public class CCPay {

    private static CCPay instance = null;
    private static Activity mContextActivity; // 保存宿主Context引用

    public static CCPayCallback payCallback; // 支付结果回调类

    /**
     * 获取支付的唯一实例
     *
     * @param context 宿主Activity，用于启动支付控制台
     * @return CCPay的实例
     */
    public static CCPay getInstance(Context context) {
        // The instance is created once, and payCallback is reset only at that first creation, not
        // on later calls.
        if (null == instance) {
            instance = new CCPay();
            payCallback = null;
        }

        // The context is cast to Activity, so it must be one. A null context keeps the Activity
        // stored by an earlier call.
        if (null != context) {
            mContextActivity = (Activity) context;
        }
        return instance;
    }

    /**
     * 调用支付
     *
     * @param payResParam 支付订单凭据
     * @param serverMode  交易服务模式<br>
     *                    00：正式<br>
     *                    01:测试<br>
     *                    02:模拟交易<br>
     * @param callback    支付处理结果回调方法
     */
    public void reqPaymentAsync(String payResParam, String serverMode, CCPayCallback callback) {

        // The mode is applied before the callback check, so a call with a null callback still
        // switches the global environment.
        initConfig(serverMode);

        if (null == callback) {
            LogUtils.w("callback is null");
            return;
        }

        payCallback = callback;

        if (StringUtils.isEmpty(payResParam)) {
            LogUtils.w("params is null");
            CCPayResult result = new CCPayResult("FAIL", 10, "FAIL_INVALID_PARAMS");
            payCallback.done(result);
            return;
        }

        getOrderDataForPayment(payResParam);
    }

    /**
     * 交易服务环境设定
     *
     * @param serverMode 交易服务模式，00: 正式环境； 01：测试环境；02：模拟交易
     */
    private void initConfig(String serverMode) {
        // Any mode other than 00, 01 or 02, null included, changes nothing and keeps the previous
        // settings. Mode 02 has its own base URL but records 01 and test mode in CCCache, the same
        // as mode 01.
        if ("01".equals(serverMode)) {
            CCBuildConfig.SVC_URL = "https://test.bank.example:8443/";
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
            CCCache.getInstance().unpayServerMode = "01";
            CCCache.getInstance().isTestMode = true;
        } else if ("02".equals(serverMode)) {
            CCBuildConfig.SVC_URL = "http://sim.bank.example/";
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
            CCCache.getInstance().unpayServerMode = "01";
            CCCache.getInstance().isTestMode = true;
        } else if ("00".equals(serverMode)){ // 正式
            CCBuildConfig.SVC_URL = "https://ebank.bank.example/";
            EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
            CCCache.getInstance().unpayServerMode = "00";
            CCCache.getInstance().isTestMode = false;
        }
    }


    /**
     * 获取支付订单信息并启动支付
     *
     * @param param 支付订单号
     */
    private void getOrderDataForPayment(final String param) {
        // The progress dialog is shown before the request and dismissed first in both callbacks,
        // whatever the outcome.
        CCPayProgressDialogUtils.showProgressDialog(mContextActivity, "处理中...");
        CCOkHttpUtils httpUtils = new CCOkHttpUtils(mContextActivity.getApplicationContext());

        httpUtils.getOrderData(param, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CCPayProgressDialogUtils.dismissProgressDialog();
                CCPayResult result = new CCPayResult("FAIL", 12, e.getMessage());
                if (payCallback != null) {
                    payCallback.done(result);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                CCPayProgressDialogUtils.dismissProgressDialog();

                // The body is read once into res. An empty body or a status outside 200–299 both
                // map to code 10, the same result as an empty order token.
                String res = response.body().string();

                if (StringUtils.isEmpty(res) || !response.isSuccessful()) {
                    CCPayResult result = new CCPayResult("FAIL", 10, "FAIL_INVALID_PARAMS");
                    payCallback.done(result);
                    return;
                }

                LogUtils.w("res:" + res);

                // No result is sent on success. The payment continues in CCPaySelectedActivity,
                // which gets the response text as payParams and the order token as tradeNo.
                Intent intent = new Intent(mContextActivity, CCPaySelectedActivity.class);
                intent.putExtra("payParams", res);
                intent.putExtra("tradeNo", param);
                mContextActivity.startActivity(intent);
            }
        });
    }

    /**
     * 释放资源
     */
    public static void clear() {
        mContextActivity = null;
        payCallback = null;
    }
}
