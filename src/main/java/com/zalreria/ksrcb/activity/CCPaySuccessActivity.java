/*
 * Final success screen: it sets a fixed title, hides the back bar, reads an optional ERROR_MSG
 * extra and, on the button press, reports a SUCCESS result to CCPay.payCallback before closing.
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

public class CCPaySuccessActivity extends Activity implements View.OnClickListener{

	private String errMsg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout","activity_ccpay_success"));
		TextView tvTitle = (TextView) findViewById(MResource.getIdByName(getApplication(), "id","tabbar_title"));
		tvTitle.setText("支付结果");
		RelativeLayout back=(RelativeLayout)findViewById(MResource.getIdByName(this, "id","tabbar_back"));
		back.setVisibility(View.GONE);

		try {
			// The success intents built in CCPayManageActivity and CCPswVerifyActivity add no
			// ERROR_MSG, so for them errMsg becomes null.
			errMsg=getIntent().getStringExtra("ERROR_MSG");
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.w("ex:"+e.getMessage());
		}

		Button mBtnBack=(Button)findViewById(MResource.getIdByName(this, "id","btn_success"));
		mBtnBack.setBackgroundColor(getResources().getColor(MResource.getIdByName(this, "color","bloodRed")));
		mBtnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == MResource.getIdByName(this, "id","btn_success")) {
			onBackClick();
		}
	}

	/**
	 * Passes status "SUCCESS", code 0 and errMsg to CCPay.payCallback, which has to be set before
	 * this screen is reached, then finishes.
	 */
	public void onBackClick(){
		CCPayResult result = new CCPayResult("SUCCESS", 0, errMsg);
		CCPay.payCallback.done(result);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the result reaches the caller only through the button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
