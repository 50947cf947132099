/*
 * Failure screen that reports a failed payment with code 2 through CCPay.payCallback when its
 * button is pressed. The message comes from the ERROR_MSG extra or stays at the default. The top
 * back arrow is hidden and the back key is consumed, so the button is what closes the screen.
 */
package com.zalreria.ksrcb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalreria.ksrcb.CCPay;
import com.zalreria.ksrcb.entity.CCPayResult;
import com.zalreria.ksrcb.utils.LogUtils;
import com.zalreria.ksrcb.utils.MResource;

public class CCPayFailActivity extends Activity implements View.OnClickListener {

    /**
     * Default failure text, replaced in onCreate by any non-null ERROR_MSG extra, an empty string
     * included.
     */
    private String errMsg = "交易失败";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(getApplication(), "layout", "activity_ccpay_fail"));

        TextView title = ((TextView) findViewById(MResource.getIdByName(getApplication(), "id", "tabbar_title")));
        title
                .setText("支付结果");

        try {
            String intentMsg = getIntent().getStringExtra("ERROR_MSG");
            // 未传入错误信息时保留默认提示
            if (intentMsg != null) {
                this.errMsg = intentMsg;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.w("ex:" + e.getMessage());
        }


        RelativeLayout backView = (RelativeLayout)findViewById(MResource.getIdByName(this, "id", "tabbar_back"));
        backView.setVisibility(View.GONE);

        Button payBtn = (Button) findViewById(MResource.getIdByName(this, "id", "btn_submit"));
        payBtn.setBackgroundColor(getResources().getColor(MResource.getIdByName(this, "color", "bloodRed")));
        payBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == MResource.getIdByName(this, "id", "btn_submit")) {
            onBackClick();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the screen is not left without a result
            // being reported.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 退出此界面并返回交易失败结果
     */
    public void onBackClick() {
        // Reads the static callback stored by reqPaymentAsync, so it relies on CCPay.clear not
        // having run since then.
        CCPayResult result = new CCPayResult("FAIL", 2, this.errMsg);
        CCPay.payCallback.done(result);
        finish();
    }
}
