/*
 * Runs the account registration screen: a mobile number, two protected password fields, an SMS
 * code and two buttons that each start a network chain off the main thread. The get-code button
 * checks the number, requests an SMS and, on success, copies the session cookie into myCookie and
 * starts a 60-second lockout on that button. The register button first fetches a timestamp, then
 * builds the password value from it, validates every field and posts the registration with that
 * cookie. Background callbacks never touch views directly; they send what-coded messages with an
 * "errMsg" bundle to handler, which shows dialogs on the main thread.
 */
package com.zalreria.ksrcb.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalreria.iprotect.plugin.CEditText;
import cn.zalreria.iprotect.plugin.CEditTextAttrSet;

import com.zalreria.ksrcb.login.utils.CCOkHttpUtils;
import com.zalreria.ksrcb.login.utils.HttpPostUtils;
import com.zalreria.ksrcb.utils.JSONUtils;
import com.zalreria.ksrcb.utils.MResource;
import com.zalreria.ksrcb.utils.CCPayProgressDialogUtils;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.Response;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

public class RegisterActivity extends Activity implements View.OnClickListener,TextWatcher {
	
	private EditText mobileEdText,smsCodeEdText;
	private CEditText passwordCEd,cofrwordCEd;
	private Button getCodeBtn,registerBtn;
	/**
	 * Used only for the timestamp request that comes before submitting the registration.
	 */
	private CCOkHttpUtils httpUtils;
	/**
	 * Stays null until a successful code request fills it, and is then sent as the Cookie header
	 * of the registration post.
	 */
	private String myCookie;
	
	/**
	 * Message codes read by handler; only their distinctness matters within its switch.
	 */
	private final static int HANDLE_ALERT_MSG = 20001;
	private final static int HANDLE_PROGRS_MSG = 20002;
	private final static int HANDLE_SUCCEED_MSG = 20003;
	private final static int HANDLE_TIMER_START_MSG = 20004;
	private final static int HANDLE_TIMER_FINISH_MSG = 20005;
	
	/**
	 * 处理UI更新
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The Handler is created as a field while the Activity is built on the main thread, so
			// this switch runs there and may update views and show dialogs.
			switch (msg.what) {
			case HANDLE_ALERT_MSG:
				String errMsg = msg.getData().getString("errMsg");
				showAlertDialog(errMsg);
				break;
			case HANDLE_PROGRS_MSG:
				CCPayProgressDialogUtils.showProgressDialog(RegisterActivity.this,"处理中...");
				break;
			case HANDLE_SUCCEED_MSG:
				// Success text travels under the same "errMsg" key that handleMsgAndFinish writes;
				// only the what code tells success from alert.
				String successMsg = msg.getData().getString("errMsg");
				showSucceedDialog(successMsg);
				break;
			case HANDLE_TIMER_START_MSG:
				showAlertDialog("获取验证码成功");
				// The SMS request just finished through xUtils, so its cookie store holds the
				// server session; the first JSESSIONID found wins, and if none is found myCookie
				// keeps its old value.
				DbCookieStore instance = DbCookieStore.INSTANCE;
            	List<HttpCookie> cookies = instance.getCookies();
            	
            	for (HttpCookie cookie: cookies) {
            		String name = cookie.getName();
            		String value = cookie.getValue();
						
            		if ("JSESSIONID".equals(name)) {
            			myCookie = value;
            			break;
            		}
            		
            	}
            	// 60000 ms in 1000 ms ticks; the button stays disabled until onFinish, which stops
            	// repeated code requests during that minute.
            	new CountDownTimer(60000,1000) {
            		
            		/**
            		 * 更新倒计时
            		 */
            		@Override
            		public void onTick(long time) {
            			// Integer division truncates, e.g. 42500 ms left shows "42s".
            			getCodeBtn.setText(time/1000+"s");
            			getCodeBtn.setBackground(getResources().getDrawable(MResource.getIdByName(RegisterActivity.this.getApplication(), "drawable", "button_disable_bg")));
            			getCodeBtn.setTextColor(Color.parseColor("#666666"));
            			getCodeBtn.setEnabled(false);
            		}
            		
            		/**
            		 * 倒计时结束执行
            		 */
            		@Override
            		public void onFinish() {
            			getCodeBtn.setText("获取");
            			getCodeBtn.setBackground(getResources().getDrawable(MResource.getIdByName(RegisterActivity.this.getApplication(), "drawable", "button_hollow_bg")));
            			getCodeBtn.setTextColor(Color.parseColor("#20bd78"));
            			getCodeBtn.setEnabled(true);
            		}
            	}.start();
				break;
			case HANDLE_TIMER_FINISH_MSG:

    			getCodeBtn.setText("获取");
    			getCodeBtn.setBackground(getResources().getDrawable(MResource.getIdByName(RegisterActivity.this.getApplication(), "drawable", "button_hollow_bg")));
    			getCodeBtn.setTextColor(Color.parseColor("#20bd78"));
    			getCodeBtn.setEnabled(true);

				break;
			default:
				break;
			}
			
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layouts, ids and drawables are all looked up by name at runtime through
		// MResource.getIdByName instead of generated constants.
		setContentView(MResource.getIdByName(this.getApplication(), "layout", "activity_register"));
		
		/* XUtil方式请求*/ 
		httpUtils = new CCOkHttpUtils(this);
		// xUtils must be initialised before any x.http() call made by doGetCode or
		// doSubmitRegister.
		x.Ext.init(getApplication());
		x.Ext.setDebug(true);
		
		initView();
	}
	
	private void initView() {
		TextView tabbarTitle = (TextView) findViewById(MResource.getIdByName(this.getApplication(), "id", "tabbar_title"));
		TextView tabbarRight = (TextView) findViewById(MResource.getIdByName(this.getApplication(), "id", "tabbar_right_text"));
		RelativeLayout backLayout = (RelativeLayout) findViewById(MResource.getIdByName(this.getApplication(), "id", "tabbar_back"));
		RelativeLayout rightLayout = (RelativeLayout) findViewById(MResource.getIdByName(this.getApplication(), "id", "tabbar_right"));
		
		tabbarTitle.setText("注册");
		tabbarRight.setText("登录");
		backLayout.setOnClickListener(this);
		rightLayout.setOnClickListener(this);
		
		mobileEdText = (EditText) findViewById(MResource.getIdByName(this.getApplication(), "id", "register_mobile_et")); 
		passwordCEd = (CEditText) findViewById(MResource.getIdByName(this.getApplication(), "id", "register_password_et1")); 
		cofrwordCEd = (CEditText) findViewById(MResource.getIdByName(this.getApplication(), "id", "register_password_et2")); 
		smsCodeEdText = (EditText) findViewById(MResource.getIdByName(this.getApplication(), "id", "register_sms_code")); 
		
		getCodeBtn = (Button) findViewById(MResource.getIdByName(this.getApplication(), "id", "get_code_btn"));
		registerBtn = (Button) findViewById(MResource.getIdByName(this.getApplication(), "id", "register_btn"));

		getCodeBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		
		// Register starts disabled; afterTextChanged turns it on only once all four fields have
		// text.
		registerBtn.setEnabled(false);
		registerBtn.setBackground(getResources().getDrawable(MResource.getIdByName(this.getApplication(), "drawable", "button_inactive_bg")));
		
		//添加输入框变化监听
		mobileEdText.addTextChangedListener(this);
		passwordCEd.addTextChangedListener(this);
		cofrwordCEd.addTextChangedListener(this);
		smsCodeEdText.addTextChangedListener(this);
		
		// Runs after findViewById so both password fields already exist when configured.
		initPassWordView();
	}
	
	
	/**
	 * 初始化密码输入框
	 */
	private void initPassWordView() {

		// Both password fields get the same 6–20 length limits and the same modulus and differ
		// only in name; passwordCEd.getValue later produces the value actually submitted.
		CEditTextAttrSet attrSet = new CEditTextAttrSet();
		attrSet.name = "password";
		attrSet.softkbdType = 0;
        attrSet.softkbdMode = 0;
        attrSet.softkbdView = 0;
        attrSet.kbdVibrator = false;
        attrSet.kbdRandom = false;
        attrSet.minLength = 6;
        attrSet.maxLength = 20;
        attrSet.contentType = 3;

        passwordCEd.initialize(attrSet);
        passwordCEd.publicKeyAppModulus("9f12f4c673802e7e138445c90877d314629c43f093e5a97d95fa3847a7a90285002e8deb6469fd0242fab605251f280b36616632b626e4480a801b52da31065e3cd1222733fcc5bc219d5f99098ef3a44a0179c3431acf5652b7425859f0f98470c54f07a09cfe363a8bf3141eb83405788a0d02a652137fc170fa17b3a93e70");
        
        CEditTextAttrSet attrSet1 = new CEditTextAttrSet();
		attrSet1.name = "cofrword";
		attrSet1.softkbdType = 0;
        attrSet1.softkbdMode = 0;
        attrSet1.softkbdView = 0;
        attrSet1.kbdVibrator = false;
        attrSet1.kbdRandom = false;
        attrSet1.minLength = 6;
        attrSet1.maxLength = 20;
        attrSet1.contentType = 3;

        cofrwordCEd.initialize(attrSet1);
        cofrwordCEd.publicKeyAppModulus("9f12f4c673802e7e138445c90877d314629c43f093e5a97d95fa3847a7a90285002e8deb6469fd0242fab605251f280b36616632b626e4480a801b52da31065e3cd1222733fcc5bc219d5f99098ef3a44a0179c3431acf5652b7425859f0f98470c54f07a09cfe363a8bf3141eb83405788a0d02a652137fc170fa17b3a93e70");
 		
	}



	@Override
	public void onClick(View v) {
		 //返回
		if (v.getId() == MResource.getIdByName(this.getApplication(), "id", "tabbar_back")) {
			updateView();
			finish();
		}
		//登录
		else if (v.getId() == MResource.getIdByName(this.getApplication(), "id", "tabbar_right")) {
			updateView();
			this.finish();
		}
		//获取验证码
		else if (v.getId() == MResource.getIdByName(this.getApplication(), "id", "get_code_btn")) {
			doGetCode();
		}
		//注册
		else if (v.getId() == MResource.getIdByName(this.getApplication(), "id", "register_btn")) {
			// Registration never posts directly: it fetches a timestamp first, and validation
			// happens only after that reply, inside doSubmitRegister.
			doGetTimeStamp();
		}
		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

		
	}



	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		
	}



	@Override
	public void afterTextChanged(Editable s) {
		// Shared by all four fields, so it ignores which one changed and rechecks every length;
		// only emptiness matters here, while formats are checked in checkInput.
		if (mobileEdText.length() > 0 && passwordCEd.length() > 0 && cofrwordCEd.length() > 0 && smsCodeEdText.length() > 0) {
			
			registerBtn.setEnabled(true);
			registerBtn.setBackground(getResources().getDrawable(MResource.getIdByName(this.getApplication(), "drawable", "button_active_bg")));
			
		}else {
			registerBtn.setEnabled(false);
			registerBtn.setBackground(getResources().getDrawable(MResource.getIdByName(this.getApplication(), "drawable", "button_inactive_bg")));
		}
		
	}
	
	/**
	 * 重置页面
	 */
	private void updateView(){
		// Protected fields are emptied through clear() rather than setText.
		mobileEdText.setText("");
		passwordCEd.clear();
		cofrwordCEd.clear();
		smsCodeEdText.setText("");
	}
	
    /**
     * 获取注册验证码
     */
    private void doGetCode(){

		final SSLSocketFactory sslSocketFactory = HttpPostUtils.getSSLSocketFactory(this);
		HttpPostUtils.setHostnameVerifyer();

        // Spaces are stripped before checking, so "138 0000 0000" becomes 11 digits and passes
        // checkMobile.
        final String phone = mobileEdText.getText().toString().replace(" ", "");

		// On a bad number checkMobile has already queued an alert, and no request or progress
		// dialog is started.
		if(checkMobile(phone)){

			// Shown here on the main thread; both onSuccess and onError dismiss it.
			CCPayProgressDialogUtils.showProgressDialog(this,"处理中...");

			String url = CCConstants.SVC_URL+"/at/common/sendSms/Process.json";
			final RequestParams params = new RequestParams(url);
			params.addBodyParameter("MobilePhone",phone);//电话
			params.addBodyParameter("IsOtherChannel","1");//是否其他渠道
			params.setSslSocketFactory(sslSocketFactory);
			params.addHeader("Accept", "application/json, text/plain, */*");
			params.addHeader("Cache-Control", "no-cache");
			params.addHeader("Accept-Language", "zh-CN,zh;q=0.8");
			params.addHeader("Content-Type", "application/json;charset=UTF-8");

			// The request is issued from a new thread, and its results reach the UI only through
			// handler messages.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					x.http().get(params, new Callback.CommonCallback<String>() {
						@Override
						public void onSuccess(String result) {
							//关闭进度条
							CCPayProgressDialogUtils.dismissProgressDialog();

							// "000000" in "_Return" means success; any other value, including a
							// missing field that yields "", shows "_RejMessage" or the default
							// text.
							String errCode = JSONUtils.getString(result,"_Return","");
							if("000000".equals(errCode)){
								//获取成功（接口调用成功）
								handler.sendEmptyMessage(HANDLE_TIMER_START_MSG);

							}else{
								//获取失败
								String errMsg = JSONUtils.getString(result,"_RejMessage","获取失败");
								handleAlertMsg(errMsg);
							}
						}

						@Override
						public void onError(Throwable ex, boolean paramBoolean) {
							CCPayProgressDialogUtils.dismissProgressDialog();

							//获取失败
							handleAlertMsg("获取验证码失败");
						}

						@Override
						public void onCancelled(Callback.CancelledException paramCancelledException) {

						}

						@Override
						public void onFinished() {

						}
					});
				}
			};

			new Thread(runnable).start();
		}

    }
    
    /**
     * 获取时间戳
     */
	private void doGetTimeStamp(){
		// Both okhttp callbacks dismiss this dialog before acting on the result.
		CCPayProgressDialogUtils.showProgressDialog(this, "处理中...");
		
		httpUtils.getTimeStamp(new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				CCPayProgressDialogUtils.dismissProgressDialog();
				handleAlertMsg("注册失败");
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				CCPayProgressDialogUtils.dismissProgressDialog();
				// The body can be read only once, so it is kept in res for both lookups.
				String res = response.body().string();
				
				String timeStamp = JSONUtils.getString(res, "_content", "");
				// A missing or empty "_content" counts as failure; otherwise the timestamp goes
				// straight to doSubmitRegister from this callback.
				if(timeStamp.length() == 0){
					String errMsg = JSONUtils.getString(res, "_RejMessage", "注册失败");
					handleAlertMsg(errMsg);
				}else{
					doSubmitRegister(timeStamp);
				}
				
			}
		});

		
	}
	
	//提交注册
	private void doSubmitRegister(String timeStamp) {
		SSLSocketFactory sslSocketFactory = HttpPostUtils.getSSLSocketFactory(this);
		HttpPostUtils.setHostnameVerifyer();

		final String phone = mobileEdText.getText().toString().replace(" ", "");
		// The password value is derived from the fresh timestamp before validation runs, so it is
		// computed even if checkInput rejects the form.
		String password = passwordCEd.getValue(timeStamp);
		String smsCode = smsCodeEdText.getText().toString().replace(" ", "");

		if(checkInput(phone,smsCode)){
			// Progress goes through handler because this method is reached from the timestamp
			// callback rather than a click.
			handler.sendEmptyMessage(HANDLE_PROGRS_MSG);

			String url = CCConstants.SVC_URL+"/at/auth/register/Process.json";
			final RequestParams params = new RequestParams(url);
			params.addBodyParameter("MobilePhone",phone);//电话
			params.addBodyParameter("Password",password);//密码
			params.addBodyParameter("token",smsCode);//验证码
			params.setSslSocketFactory(sslSocketFactory);
			params.addHeader("Accept", "application/json, text/plain, */*");
			params.addHeader("Cache-Control", "no-cache");
			params.addHeader("Accept-Language", "zh-CN,zh;q=0.8");
			// The session id captured after the SMS request is sent here; if no code request has
			// succeeded, the concatenation uses myCookie's null default.
			params.addHeader("Cookie", "JSESSIONID="+myCookie);
			params.addHeader("Content-Type", "application/json;charset=UTF-8");
			params.setUseCookie(true);

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					x.http().post(params, new Callback.CommonCallback<String>() {
						@Override
						public void onSuccess(String result) {

							//关闭进度条
							CCPayProgressDialogUtils.dismissProgressDialog();

							String errCode = JSONUtils.getString(result,"_Return","");
							String errRejCode = JSONUtils.getString(result,"_RejCode","");
							String errMsg = JSONUtils.getString(result,"_RejMessage","");
							//注册成功
							if("000000".equals(errCode)){
								handleMsgAndFinish("注册成功");
							}else{

								// Reject code "AU0001" also takes the closing dialog, showing the
								// server's message; every other code only alerts and leaves the
								// form in place.
								if ("AU0001".equals(errRejCode)) {
									handleMsgAndFinish(errMsg);
								}else {
									//注册失败
									handleAlertMsg(errMsg);
								}

							}
						}

						@Override
						public void onError(Throwable ex, boolean paramBoolean) {
							//关闭进度条
							CCPayProgressDialogUtils.dismissProgressDialog();
							//注册失败
							handleAlertMsg("注册失败");
						}

						@Override
						public void onCancelled(Callback.CancelledException paramCancelledException) {

						}

						@Override
						public void onFinished() {

						}
					});
				}
			};

			new Thread(runnable).start();
		}

    }
	
	/**
	 * Callable from any thread, since handler delivers the message on the main looper, where
	 * showAlertDialog runs.
	 */
	private void handleAlertMsg(String errMsg){
		Bundle bundle = new Bundle();
		bundle.putString("errMsg", errMsg);
		Message message = new Message();
		message.what = HANDLE_ALERT_MSG;
		message.setData(bundle);
		handler.sendMessage(message);
	}
	
	/**
	 * Same bundle key as handleAlertMsg; only the HANDLE_SUCCEED_MSG code makes the dialog also
	 * close the activity.
	 */
	private void handleMsgAndFinish(String msg){
		Bundle bundle = new Bundle();
		bundle.putString("errMsg", msg);
		Message message = new Message();
		message.what = HANDLE_SUCCEED_MSG;
		message.setData(bundle);
		handler.sendMessage(message);
	}
	
	/**
	 * 提示对话框
	 */
	private void showAlertDialog(String msg){
		// OK only dismisses, leaving the form as entered so the user can correct it.
		new AlertDialog.Builder(this)
		.setTitle("温馨提示")
		.setMessage(msg)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})
		.show();
	}

	
	/**
	 * 提示对话框
	 */
	private void showSucceedDialog(String msg){
		new AlertDialog.Builder(this)
		.setTitle("温馨提示")
		.setMessage(msg)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				
				// Clearing before finish keeps the protected fields from holding input after
				// registration ends.
				updateView();
				finish();
			}
		})
		.show();
	}

	
	/**
	 * 标题栏back按钮
	 */
    public void onBackClick(View view) {
    	// Unlike the tab bar back area, this closes without clearing the fields first.
    	finish();
    }
    
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each protected field gets its own teardown call after the Activity's.
		passwordCEd.onDestroy();
		cofrwordCEd.onDestroy();
	}

	/**
	 * 验证输入是否合法
	 */
	private boolean checkMobile(String phone){
		if (phone == null || phone.length() == 0) {
			handleAlertMsg("电话不能为空");
			return false;
		}
		// Only length is checked, e.g. "1380000000" (10 digits) gets the format alert.
		if (phone.length() != 11) {
			handleAlertMsg("电话格式不正确");
			return false;
		}
		return true;
	}

	/**
	 * 验证输入是否合法
	 */
	private boolean checkInput(String phone,String smsCode){
		// Checks run in a fixed order (phone, first password, confirmation, match, SMS code) and
		// the first failure queues its alert and returns false.
		if (phone == null || phone.length() == 0) {
			handleAlertMsg("电话不能为空");
			return false;
		}
		if (phone.length() != 11) {
			handleAlertMsg("请确认电话位数为11位");
			return false;
		}
		if (passwordCEd.length() == 0) {
			handleAlertMsg("密码不能为空");
			return false;
		}
		if (passwordCEd.length() < 6 || passwordCEd.length() > 20) {
			handleAlertMsg("请确认密码位数为6-20位");
			return false;
		}
		// Any nonzero result from verify() is rejected with the letters-and-digits message.
		if (passwordCEd.verify() != 0) {
			handleAlertMsg("请确认你的密码是字母和数字组合");
			return false;
		}
		if (cofrwordCEd.length() == 0) {
			handleAlertMsg("密码不能为空");
			return false;
		}
		if (cofrwordCEd.length() < 6 || cofrwordCEd.length() > 20) {
			handleAlertMsg("请确认密码位数为6-20位");
			return false;
		}
		if (cofrwordCEd.verify() != 0) {
			handleAlertMsg("请确认你的密码是字母和数字组合");
			return false;
		}
		// The two fields are compared through getMeasureValue rather than the values sent to the
		// server.
		if (!passwordCEd.getMeasureValue().equals(cofrwordCEd.getMeasureValue())) {
			handleAlertMsg("两处密码不一致");
			return false;
		}
		
		if (smsCode == null || smsCode.length() == 0) {
			handleAlertMsg("验证码不能为空");
			return false;
		}
		// The code must be exactly six characters after spaces are stripped, e.g. "12345" is
		// rejected.
		if (smsCode.length() != 6) {
			handleAlertMsg("请确认验证码位数为6位");
			return false;
		}
		
		return true;
	}
	
}
