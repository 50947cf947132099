/*
 * Receives WeChat SDK callbacks and turns a pay response into the next screen or a caller
 * callback. onCreate builds the IWXAPI from the app id held by the CCCache singleton and passes it
 * the launching intent. onNewIntent reuses that same object for later intents. The SDK then calls
 * onResp, which sends success to CCPaySuccessActivity, user cancellation to CCPay.payCallback, and
 * any other error code to CCPayFailActivity, finishing this activity in each case. onDestroy
 * detaches the API object and drops it.
 */
package com.zalreria.ksrcb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalreria.ksrcb.CCCache;
import com.zalreria.ksrcb.CCPay;
import com.zalreria.ksrcb.constant.CCConstants;
import com.zalreria.ksrcb.entity.CCPayResult;
import com.zalreria.ksrcb.utils.LogUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * @Description: 微信入口类
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    //微信支付api对象
    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String wxAppId = CCCache.getInstance().wxAppId;
        iwxapi = WXAPIFactory.createWXAPI(this, wxAppId);
        iwxapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the intent being handled, so later reads see
        // the newest one.
        setIntent(intent);
        iwxapi.handleIntent(intent, this);
    }


    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        LogUtils.w("type =" + baseResp.getType() + "/code =" + baseResp.errCode);
        // Only responses whose type is 5 are acted on; any other type is only logged above.
        if (baseResp.getType() == 5) {
            if (baseResp.errCode == 0) {
                skipToSucceedPage(baseResp.errStr);
            } else {
                // Code -2 skips the result pages and reports cancellation straight to the caller
                // with RESCODE_CANCEL (1).
                if (baseResp.errCode == -2) {
                    CCPayResult result = new CCPayResult("CANCEL",
                            CCConstants.RESCODE_CANCEL, "CANCEL");
                    CCPay.payCallback.done(result);
                    finish();
                } else {
                    skipToFailedPage(baseResp.errCode, baseResp.errStr);
                }
            }
        }
    }

    private void skipToSucceedPage(String errorMsg) {
        Intent intentSuccActivity = new Intent(this, CCPaySuccessActivity.class);
        // The success page receives the SDK's errStr under the same message key the failure page
        // uses.
        intentSuccActivity.putExtra(CCConstants.ERROR_MSG, errorMsg);
        startActivity(intentSuccActivity);
        finish();
    }

    private void skipToFailedPage(int errCode, String errMsg) {
        Intent intentFailAcitivty = new Intent(this, CCPayFailActivity.class);
        intentFailAcitivty.putExtra(CCConstants.ERROR_CODE, errCode);
        intentFailAcitivty.putExtra(CCConstants.ERROR_MSG, errMsg);
        startActivity(intentFailAcitivty);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (iwxapi != null) {
            iwxapi.detach();
            iwxapi = null;
        }
    }
}
