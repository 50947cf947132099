/*
 * Shows the order amount, subject, number and time read from CCConstants.paymentInfo, then polls
 * the order-status endpoint with tradeNo until the server reports "S" or "F" or a countdown on
 * ATProgressView runs out. onCreate fills the fields, starts the countdown and sends the first
 * query. The countdown callback and the poll share isTimeEnd and isStartActivity, which decide
 * whether polling goes on and whether a manual dialog appears. Either button in that dialog makes
 * one last query through getStandNotifyOrder2End, which opens the success or fail screen.
 */
package com.zalreria.ksrcb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalreria.ksrcb.constant.CCConstants;
import com.zalreria.ksrcb.utils.CCOkHttpUtils;
import com.zalreria.ksrcb.utils.CCPayProgressDialogUtils;
import com.zalreria.ksrcb.utils.JSONUtils;
import com.zalreria.ksrcb.utils.LogUtils;
import com.zalreria.ksrcb.utils.MResource;
import com.zalreria.ksrcb.view.ATProgressView;
import com.zalreria.ksrcb.view.CCPayCustomIOSAlertDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class CCPayManageActivity extends Activity{

	private CCOkHttpUtils httpUtils;
	/**
	 * Order id sent in every status query, taken from the "tradeNo" extra; CCPswVerifyActivity
	 * fills that extra with the BiId of its payment response.
	 */
	private String tradeNo;
	private String paymentAmount;// 支付金额
	private String paymentType;//支付类型
	private String paymenNuber;//订单号
	private String paymentTime;//支付时间
	/**
	 * Set once a result screen is opened or the manual dialog is shown, so the countdown callback
	 * does not raise the dialog a second time.
	 */
	private boolean isStartActivity;
	private String errMsg = "";
	/**
	 * Becomes true when the countdown ends; both polling callbacks check it to stop re-querying,
	 * and late responses are then closed unread.
	 */
	private boolean isTimeEnd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout","activity_ccpay_manage"));
		// Order matters: initParams fills the strings that initView displays, and the countdown
		// starts before the first query so that isTimeEnd can stop the poll.
		initParams();
		initView();
		startCountDownTaskByRxAndroid();
		getStandNotifyOrder();
	}

	private void initParams(){
		httpUtils=new CCOkHttpUtils(this);
		tradeNo=getIntent().getStringExtra("tradeNo");
		JSONUtils.getString(CCConstants.paymentInfo, "MerName", "");
		paymentAmount=JSONUtils.getString(CCConstants.paymentInfo, "MerOrderAmount", "");
		paymentType=JSONUtils.getString(CCConstants.paymentInfo, "OrderSubject", "");
		paymenNuber=JSONUtils.getString(CCConstants.paymentInfo, "MerOrderNo", "");
		paymentTime=JSONUtils.getString(CCConstants.paymentInfo, "MerOrderTime", "");

		// Keeps only the text before the first dot, e.g. "103005.250" becomes "103005"; split
		// takes a regex, so the dot is escaped, since a bare "." would match every character.
		if(paymentTime.contains(".")){
			String[] timeList=paymentTime.split("\\.");
			if(timeList!=null&&timeList.length>0){
				paymentTime=timeList[0];
			}
		}
	}

	private void initView(){
		TextView tvTitle = (TextView) findViewById(MResource.getIdByName(getApplication(), "id","tabbar_title"));
		tvTitle.setText("支付结果");
		RelativeLayout back=(RelativeLayout)findViewById(MResource.getIdByName(this, "id","tabbar_back"));
		back.setVisibility(View.GONE);

		TextView orderAmount=(TextView)findViewById(MResource.getIdByName(getApplication(), "id","order_amount"));
		// Shown as stored with "元" appended; a missing key gives just "元".
		orderAmount.setText(paymentAmount+"元");
		TextView payment_type=(TextView)findViewById(MResource.getIdByName(getApplication(), "id","payment_type"));
		payment_type.setText(paymentType);
		TextView payment_number=(TextView)findViewById(MResource.getIdByName(getApplication(), "id","payment_number"));
		payment_number.setText(paymenNuber);
		TextView payment_time=(TextView)findViewById(MResource.getIdByName(getApplication(), "id","payment_time"));
		payment_time.setText(paymentTime);
	}

	/**
	 * 功能描述： 使用ATProgressView做倒计时
	 */
	private void startCountDownTaskByRxAndroid() {
		ATProgressView mATProgressView = (ATProgressView) findViewById(MResource.getIdByName(getApplication(), "id","progressView"));
		// Total passed to ATProgressView; its unit is decided by that view.
		mATProgressView.setCountdownTime(10); // 设置总时间
		// 启动倒计时
		mATProgressView.startCountdown(new ATProgressView.OnCountDownFinishListener() {
			@Override
			public void countDownFinished() {
				// Acts only if no result screen was opened yet: it marks time as over, which stops
				// further polling, and asks the user.
				if(!isStartActivity){
					isTimeEnd=true;
					isStartActivity=true;
					showAlertDialog("支付结果");
				}
			}
		});
	}

	/**
	 * Both buttons run the same final query, so the server's answer decides the outcome, not the
	 * button pressed; setCancelable(false) means a button is the only way out.
	 */
	private void showAlertDialog(String msg){
         new CCPayCustomIOSAlertDialog(CCPayManageActivity.this).builder()
                .setTitle("支付结果")
                .setMsg("")
                .setNegativeButton("支付失败", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getStandNotifyOrder2End();
					}
				})
                .setPositiveButton("支付成功", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getStandNotifyOrder2End();
					}
				})
                .setCancelable(false)
                .show();
	}

	/**
	 * A non-"000000" return or a status other than S/F makes this issue the same request again at
	 * once; a network failure does so a second later. Only "S" or "F" ends it on its own, and the
	 * countdown's end or a closed screen stops it.
	 */
	private void getStandNotifyOrder(){
		httpUtils.getStandNotifyOrder(tradeNo, new Callback() {
			@Override
			public void onFailure(Call call,IOException e) {
				CCPayProgressDialogUtils.dismissProgressDialog();
				LogUtils.w("cardpay fail result: "+e.getMessage());
				if (!isTimeEnd && !isFinishing()) {
					// Blocks the callback thread for one second before retrying, so repeated
					// network failures are spaced about a second apart.
					SystemClock.sleep(1000);
					getStandNotifyOrder();
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if(!isTimeEnd){
					// string() reads and closes the body, so it can be read only once per
					// response.
					String s = response.body().string();
					LogUtils.w("cardpay result: "+s);
					String errCode=JSONUtils.getString(s, "_Return", "");
					if("000000".equals(errCode)){
						String type=JSONUtils.getString(s, "OrderSubject", "");
						//S:确认为唯一成功码 F:确认为唯一失败码 其他：还在处理中
						if("S".equals(type)){
							isStartActivity=true;
							Intent intent=new Intent(CCPayManageActivity.this,CCPaySuccessActivity.class);
							startActivity(intent);
							finish();
						}else if ("F".equals(type)){
							startFailActivity();
						}else {
							getStandNotifyOrder();
						}
					}else {
						// Local errMsg is only logged; a rejected return code is retried like a
						// pending status.
						String errMsg=JSONUtils.getString(s, "_RejMessage", "交易失败");
						LogUtils.w("errMsg: "+errMsg);
						getStandNotifyOrder();
					}
				} else {
					// Closing the unread response releases its connection once polling has
					// stopped.
					response.close();
				}
			}
		});
	}

	/**
	 * Single final query with no retry: a network failure, a return other than "000000" or any
	 * status but "S" all lead to the fail screen.
	 */
	private void getStandNotifyOrder2End(){
		httpUtils.getStandNotifyOrder(tradeNo, new Callback() {
			@Override
			public void onFailure(Call call,IOException e) {
				CCPayProgressDialogUtils.dismissProgressDialog();
				LogUtils.w("cardpay fail result: "+e.getMessage());
				startFailActivity();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				CCPayProgressDialogUtils.dismissProgressDialog();
				String s = response.body().string();
				LogUtils.w("cardpay result: "+s);
				String errCode=JSONUtils.getString(s, "_Return", "");
				if("000000".equals(errCode)){
					String type=JSONUtils.getString(s, "OrderSubject", "");
					//S:确认为唯一成功码，其他均按失败处理
					if("S".equals(type)){
						Intent intent=new Intent(CCPayManageActivity.this,CCPaySuccessActivity.class);
						startActivity(intent);
						finish();
					}else {
						startFailActivity();
					}
				}else {
					startFailActivity();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the user cannot leave while the result is pending.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startFailActivity(){
		isStartActivity=true;
		Intent intent=new Intent(CCPayManageActivity.this,CCPayFailActivity.class);
		startActivity(intent);
		// Result code 0 equals Activity.RESULT_CANCELED for the activity that started this one.
		setResult(0);
		finish();
	}
}
