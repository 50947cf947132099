/*
 * Collects a six-digit payment password in CCPasswordInputView, which is backed by the iprotect
 * secure keyboard, then fetches a server timestamp, reads the password value with it and submits
 * the card payment. A finished entry arrives through onFinish or through a local broadcast on
 * "cn.zalreria.iprotect.plugin.ckbd"; both call getPwdTimeStamp, which isPayment guards. Network
 * callbacks reach the UI through handler messages: 0 rebuilds the input view, HANDLE_ALERT_MSG
 * shows red error text and HANDLE_PROGRS_MSG shows the progress dialog. On success the flow goes
 * to CCPaySuccessActivity, or to CCPayManageActivity to poll when CCBuildConfig.appPayMode is 1.
 */
package com.zalreria.ksrcb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;

import com.zalreria.ksrcb.constant.CCBuildConfig;
import com.zalreria.ksrcb.constant.CCConstants;
import com.zalreria.ksrcb.utils.CCOkHttpUtils;
import com.zalreria.ksrcb.utils.CCPayProgressDialogUtils;
import com.zalreria.ksrcb.utils.JSONUtils;
import com.zalreria.ksrcb.utils.LogUtils;
import com.zalreria.ksrcb.utils.MResource;
import com.zalreria.ksrcb.utils.StringUtils;
import com.zalreria.ksrcb.view.CCPasswordInputView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;

public class CCPswVerifyActivity extends Activity implements CKeyBoardFinishCallBack,View.OnClickListener{
	private CCPasswordInputView passwordInputView;
	/**
	 * Message codes for handler; code 0 (rebuild the input view) has no constant.
	 */
	private static final int HANDLE_ALERT_MSG = 20002;
	private static final int HANDLE_TIMER_MSG = 20003;
	private static final int HANDLE_PROGRS_MSG = 20004;
	private CCOkHttpUtils httpUtils;
	/**
	 * Kept as a field so the rebuilt input view gets the same keyboard settings as the first one.
	 */
	private CEditTextAttrSet attrPay;
	/**
	 * Guard flag set while a timestamp or payment request is in flight.
	 */
	private boolean isPayment;
	private String authCode;
	private String cardNo;
	private int passwordLeangth;
	private String tradeNo;
	private TextView tvMsg;
	private ActionReceiver actionReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// httpUtils must exist before any entry can finish, and initView must find
		// passwordInputView before initViewProperty configures it.
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout","activity_ccpsw_verify"));
		httpUtils=new CCOkHttpUtils(this);
		initView();
		initParam();
		initViewProperty();
		registerScreenStateReceiver();
	}

	private void initView(){
		passwordInputView = (CCPasswordInputView)findViewById(MResource.getIdByName(getApplication(),"id", "psw_input_view"));
		TextView title = (TextView) findViewById(MResource.getIdByName(this,"id", "tabbar_title"));
		title.setText("安全验证");
		title.setOnClickListener(this);
		String orderAmt=JSONUtils.getString(CCConstants.paymentInfo, "MerOrderAmount", "");
		TextView amount=(TextView)findViewById(MResource.getIdByName(this,"id", "psw_amount"));
		amount.setText(orderAmt);
		RelativeLayout backView=(RelativeLayout)findViewById(MResource.getIdByName(this,"id", "tabbar_back"));
		backView.setOnClickListener(this);
		tvMsg=(TextView)findViewById(MResource.getIdByName(this,"id", "tv_msg"));
	}

	private void initParam(){
		// AuthCode, AcNoList and tradeNo are sent unchanged with the card payment request.
		authCode=getIntent().getStringExtra("AuthCode");
		cardNo=getIntent().getStringExtra("AcNoList");
		tradeNo=getIntent().getStringExtra("tradeNo");
	}

	private void initViewProperty(){
		attrPay = new CEditTextAttrSet();
		attrPay.name = "paypass";
		attrPay.softkbdType = 2; // 输入键盘类型
		attrPay.softkbdMode = 1; // 输入键盘模式
		attrPay.softkbdView = 0; // 输入键盘视图
		attrPay.kbdVibrator = true; // 点击时是否需要震动
		attrPay.kbdRandom = true; // 随机键排序
		// Both limits are 6, matching the length checks in onFinish and ActionReceiver.
		attrPay.minLength = 6; // 最小长度
		attrPay.maxLength = 6; // 最大长度

		attrPay.contentType = 1;
		passwordInputView.initialize(attrPay, this);
		// Key modulus given to the input view; handler case 0 sets the same value again on each
		// rebuilt view.
		passwordInputView.publicKeyAppModulus("9f12f4c673802e7e138445c90877d314629c43f093e5a97d95fa3847a7a90285002e8deb6469fd0242fab605251f280b36616632b626e4480a801b52da31065e3cd1222733fcc5bc219d5f99098ef3a44a0179c3431acf5652b7425859f0f98470c54f07a09cfe363a8bf3141eb83405788a0d02a652137fc170fa17b3a93e70");
		passwordInputView.requestFocus();
	}

	private void registerScreenStateReceiver(){
		actionReceiver = new ActionReceiver();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		// Registered with LocalBroadcastManager, so only broadcasts from this process arrive;
		// onDestroy unregisters it.
		lbm.registerReceiver(actionReceiver, new IntentFilter("cn.zalreria.iprotect.plugin.ckbd"));
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == MResource.getIdByName(this,"id", "tabbar_back")) {
			// Result code 1 equals Activity.RESULT_FIRST_USER for the caller.
			setResult(1);
			finish();
		}
	}

	private void getPwdTimeStamp(){
		// onFinish and the broadcast can both fire for one entry. isPayment lets only one
		// timestamp and card payment request run. It is cleared when either fails or the payment
		// request returns.
		if(!isPayment){
			isPayment=true;
			CCPayProgressDialogUtils.showProgressDialog(CCPswVerifyActivity.this, "处理中...");
			httpUtils.getTimeStamp(new Callback() {
				@Override
				public void onFailure(Call call,IOException e) {
					isPayment=false;
					CCPayProgressDialogUtils.dismissProgressDialog();
					LogUtils.w("exception:"+e.getMessage());
					handleAlertMsg("支付失败,请重新输入密码");
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					CCPayProgressDialogUtils.dismissProgressDialog();
					String res=response.body().string();
					String timeStamp=JSONUtils.getString(res, "_content", "");
					// An empty _content means no timestamp: the guard is released and _RejMessage,
					// or "交易失败" by default, is shown so the user can enter the password again.
					if(StringUtils.isEmpty(timeStamp)){
						isPayment=false;
						String errMsg=JSONUtils.getString(res, "_RejMessage", "交易失败");
						handleAlertMsg(errMsg);
						return;
					}
					// isPayment stays set here; submitOrderPayment's callbacks or its catch clear
					// it.
					submitOrderPayment(timeStamp);
				}
			});
		}
	}

	private void submitOrderPayment(String timeStamp){
		// The progress dialog goes through handler because this runs inside the timestamp
		// callback, which has just dismissed the earlier dialog.
		handler.sendEmptyMessage(HANDLE_PROGRS_MSG);
		try {
			// If getValue or the request setup throws, the catch below clears isPayment so that a
			// new entry can start again.
			String password =passwordInputView.getValue(timeStamp);
			httpUtils.getCardPaymentRes(cardNo, authCode,tradeNo, password, new Callback() {
				@Override
				public void onFailure(Call call,IOException e) {
					isPayment=false;
					CCPayProgressDialogUtils.dismissProgressDialog();
					LogUtils.w("cardpay fail result: "+e.getMessage());
					handleAlertMsg("支付失败");
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// Cleared on any response, so a rejected payment allows another attempt.
					isPayment=false;
					CCPayProgressDialogUtils.dismissProgressDialog();
					String s = response.body().string();
					LogUtils.w("cardpay result: "+s);
					String errCode=JSONUtils.getString(s, "_Return", "");
					if("000000".equals(errCode)){
						// Mode 0 goes straight to success, mode 1 polls the result using BiId as
						// tradeNo; any other mode starts nothing and this screen stays open.
						if(CCBuildConfig.appPayMode == 0){
							Intent intent=new Intent(CCPswVerifyActivity.this, CCPaySuccessActivity.class);
							startActivity(intent);
							finish();
						}else if (CCBuildConfig.appPayMode == 1){
							String biId=JSONUtils.getString(s,"BiId","");
							Intent intent=new Intent(CCPswVerifyActivity.this, CCPayManageActivity.class);
							intent.putExtra("tradeNo",biId);
							startActivity(intent);
							finish();
						}
					}else {
						String errMsg=JSONUtils.getString(s, "_RejMessage", "交易失败");
						LogUtils.w("errMsg: "+errMsg);
						handleAlertMsg(errMsg);
					}
				}
			});
		} catch (Exception e) {
			isPayment=false;
			e.printStackTrace();
		}
	}

	private void handleAlertMsg(String errMsg){
		Bundle bundle = new Bundle();
		bundle.putString("errMsg", errMsg);
		Message message = new Message();
		message.what = HANDLE_ALERT_MSG;
		message.setData(bundle);
		// Message 0 is queued before the alert, so the password view is rebuilt blank first and
		// then the error text is set; every error also discards the digits entered.
		handler.sendEmptyMessage(0);
		handler.sendMessage(message);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so these
	 * cases run on the UI thread.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLE_ALERT_MSG:
					String errMsg = msg.getData().getString("errMsg");
					tvMsg.setText(errMsg);
					tvMsg.setTextColor(Color.parseColor("#FF0000"));
					break;
				case HANDLE_PROGRS_MSG:
					CCPayProgressDialogUtils.showProgressDialog(CCPswVerifyActivity.this, "处理中...");
					break;
				case 0:
					// 重建密码输入框
					passwordInputView.clear();
					RelativeLayout fpsvLinear=(RelativeLayout)findViewById(MResource.getIdByName(CCPswVerifyActivity.this,"id", "payment_psw_layout"));
					// The old view is dropped and a new one is built by hand from the attributes
					// of the view_ccpsw_input layout.
					fpsvLinear.removeAllViews();
					Resources resources = getResources();
					int resouceId = MResource.getIdByName(CCPswVerifyActivity.this,"layout", "view_ccpsw_input");
					XmlResourceParser parser = resources.getXml(resouceId);
					LogUtils.w("paser111:"+parser.getAttributeCount());
					AttributeSet attributeSet = Xml.asAttributeSet(parser);
					try {
						// Advances the parser to the root start tag; only from there does
						// attributeSet expose the root element's attributes to the constructor and
						// LayoutParams.
						int type = parser.next();
						// 找到根节点
						while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
							type = parser.next();
						}
						if (type != XmlPullParser.START_TAG) {
							LogUtils.w("the xml file is error!\n");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					LogUtils.w("paser222:"+parser.getAttributeCount());

					// The field now refers to the new view, so later length, getLength and
					// getValue calls read the new entry.
					passwordInputView = new CCPasswordInputView(CCPswVerifyActivity.this, attributeSet);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CCPswVerifyActivity.this, attributeSet);
					fpsvLinear.addView(passwordInputView, 0, params);
					passwordInputView.initialize(attrPay, CCPswVerifyActivity.this);
					passwordInputView.publicKeyAppModulus("9f12f4c673802e7e138445c90877d314629c43f093e5a97d95fa3847a7a90285002e8deb6469fd0242fab605251f280b36616632b626e4480a801b52da31065e3cd1222733fcc5bc219d5f99098ef3a44a0179c3431acf5652b7425859f0f98470c54f07a09cfe363a8bf3141eb83405788a0d02a652137fc170fa17b3a93e70");
					passwordInputView.requestFocus();
					break;
			}
		}
	};

	private void showAlertDialog(String msg){
		new AlertDialog.Builder(this).setTitle("温馨提示")
				.setMessage(msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	@Override
	public boolean onFinish() {
		LogUtils.w("password length=====>"+passwordInputView.length());
		// Under six characters it shows a hint and returns true; at six it starts the payment and
		// returns false. How the plugin uses the return value is up to CKeyBoardFinishCallBack.
		if(passwordInputView.length()<6){
			handleAlertMsg("请输入六位取款密码");
			return true;
		}else{
			getPwdTimeStamp();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerScreenStateReceiver; without it the receiver would outlive the
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.w("action =" +action);
			if ("cn.zalreria.iprotect.plugin.ckbd".equals(action)) {
				// Only a full six-character entry starts the payment; if onFinish fires for the
				// same entry, isPayment stops the second request.
				if(passwordInputView.getLength()==6) {
					getPwdTimeStamp();
				}
			}
		}
	}

}
