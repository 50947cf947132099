/*
 * Shows a phone and password login screen and runs a two-request login whose outcome goes to
 * CCLoginForKSRCB.ccCallback. Pressing login first fetches a timestamp from the server, which the
 * password control needs before it hands out its value. Only after that does doSubmitLogin check
 * the input and post the phone and password. The OkHttp callbacks do not show alerts themselves;
 * they post messages to the handler, which shows dialogs and, on success, saves the phone, reports
 * the returned code and closes. The system back key and the back bar report ERRORCODE_CANCEL
 * instead.
 */
package com.zalreria.ksrcb.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.zalreria.ksrcb.utils.JSONUtils;
import com.zalreria.ksrcb.utils.MResource;
import com.zalreria.ksrcb.login.utils.PreferencesUtils;
import com.zalreria.ksrcb.utils.CCPayProgressDialogUtils;
import com.zalreria.ksrcb.login.utils.StringUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LoginActivity extends Activity implements View.OnClickListener, TextWatcher {

    /**
     * Message codes the handler switches on; HTTP callbacks post these instead of showing dialogs
     * or finishing directly.
     */
    private static final int HANDLE_ALERT_MSG = 10001;
    private static final int HANDLE_PROGRS_MSG = 10002;
    private static final int HANDLE_SUCCESS_MSG = 10003;
    private CCOkHttpUtils httpUtils;
    private EditText mobileEdText;
    private CEditText passwordCEd;
    private Button loginBtn;
    private PreferencesUtils preferencesUtils;
    /**
     * Set in doSubmitLogin to the number actually sent, then read again in the login response
     * callback to carry it to the handler.
     */
    String phone;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it is bound to
     * the main thread's looper and handleMessage runs there whichever thread posted.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case HANDLE_ALERT_MSG:
                    Bundle data = msg.getData();
                    String errMsg = data.getString("errMsg");
                    showAlertDialog(errMsg);
                    break;
                case HANDLE_PROGRS_MSG:
                    CCPayProgressDialogUtils.showProgressDialog(LoginActivity.this, "处理中...");
                    break;
                case HANDLE_SUCCESS_MSG:
                    Bundle bundle = msg.getData();
                    String code = bundle.getString("code");

                    // This local shadows the field; it is the unmasked number that was sent, saved
                    // so the next launch can prefill and mask it.
                    String phone = bundle.getString("phone");
                    preferencesUtils.saveValue(phone);

                    // CCResult takes (errCode, result, errMsg), so on success the server's RanCode
                    // travels in the errMsg slot.
                    CCResult result = new CCResult(CCConstants.ERRORCODE_SUCCEED,"SUCCESS", code);
                    CCLoginForKSRCB.ccCallback.done(result);

                    finish();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are resolved by name through MResource, so the names here must match
        // the resource files.
        setContentView(MResource.getIdByName(getApplication(), "layout", "activity_login"));
        httpUtils = new CCOkHttpUtils(this);
        initView();
    }

    private void initView() {
        TextView tabbarTitle = findViewById(MResource.getIdByName(getApplication(), "id", "tabbar_title"));
        TextView tabbarRight = findViewById(MResource.getIdByName(getApplication(), "id", "tabbar_right_text"));
        RelativeLayout backLayout = findViewById(MResource.getIdByName(getApplication(), "id", "tabbar_back"));
        RelativeLayout rightLayout = findViewById(MResource.getIdByName(getApplication(), "id", "tabbar_right"));
        tabbarTitle.setText("登录");
        tabbarRight.setText("注册");

        backLayout.setOnClickListener(this);
        rightLayout.setOnClickListener(this);


        mobileEdText = findViewById(MResource.getIdByName(getApplication(), "id", "login_mobile_et"));
        passwordCEd =  findViewById(MResource.getIdByName(getApplication(), "id", "login_password_et"));
        loginBtn = findViewById(MResource.getIdByName(getApplication(), "id", "login_btn"));
        loginBtn.setOnClickListener(this);
        // The button starts disabled with the inactive background; afterTextChanged switches both
        // once each field has text.
        loginBtn.setEnabled(false);
        loginBtn.setBackground(getResources().getDrawable(MResource.getIdByName(getApplication(), "drawable", "button_inactive_bg")));

        preferencesUtils = new PreferencesUtils(this);

        // Prefills the saved number masked: a saved 13812345678 shows as 138****5678, with digits
        // four to seven replaced. An empty saved value leaves the field empty.
        mobileEdText.setText(preferencesUtils.getValue().replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));

        mobileEdText.addTextChangedListener(this);
        passwordCEd.addTextChangedListener(this);

        initPassWordView();
    }
    private void initPassWordView() {
        CEditTextAttrSet attrSet = new CEditTextAttrSet();

        attrSet.softkbdType = 0;
        attrSet.softkbdMode = 0;
        attrSet.softkbdView = 0;
        attrSet.kbdVibrator = false;
        attrSet.kbdRandom = false;

        // These bounds match PASSWORD_MIN_LEN and PASSWORD_MAX_LEN, which checkInput enforces
        // again before submitting.
        attrSet.minLength = 6;
        attrSet.maxLength = 20;
        attrSet.contentType = 3;

        passwordCEd.initialize(attrSet);

        //免密免吸设备种子密钥
        passwordCEd.publicKeyAppModulus(CCConstants.encryptPubKeyModulus);
    }

    @Override
    public void onClick(View v) {
        // Ids are looked up by name on every click and compared in turn. The back bar clears both
        // fields, reports ERRORCODE_CANCEL and closes.
        if (v.getId() == MResource.getIdByName(getApplication(), "id", "tabbar_back")) {

            mobileEdText.setText("");
            passwordCEd.clear();

            CCResult result = new CCResult(CCConstants.ERRORCODE_CANCEL,"CANCEL", "CANCEL");
            CCLoginForKSRCB.ccCallback.done(result);

            finish();
        } else if (v.getId() == MResource.getIdByName(getApplication(), "id", "tabbar_right")) {

            // Fields are cleared before RegisterActivity opens; this activity is not finished, so
            // returning shows an empty form.
            mobileEdText.setText("");
            passwordCEd.clear();

            Intent intent = new Intent(this,RegisterActivity.class);
            startActivity(intent);
        } else if (v.getId() == MResource.getIdByName(getApplication(), "id", "login_btn")) {
            // Login never posts directly: it first needs a fresh timestamp, and doSubmitLogin
            // continues from that response callback.
            doGetTimeStamp();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields share this listener, so typing in either re-checks both lengths; only when
        // both are non-empty is the button enabled and shown active.
        if (mobileEdText.length() > 0 &&
                passwordCEd.length() > 0) {
            loginBtn.setEnabled(true);
            loginBtn.setBackground(getResources().getDrawable(MResource.getIdByName(getApplication(), "drawable", "button_active_bg")));
        } else {
            loginBtn.setEnabled(false);
            loginBtn.setBackground(getResources().getDrawable(MResource.getIdByName(getApplication(), "drawable", "button_inactive_bg")));
        }
    }

    private void doGetTimeStamp() {
        // Dismissed at the start of either callback; doSubmitLogin shows it again through the
        // handler for the second request.
        CCPayProgressDialogUtils.showProgressDialog(this, "处理中...");
        //密码控件需要随机数才可以进行加密，所以得先从后台获取时间戳
        httpUtils.getTimeStamp(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The callback runs off the main thread, so the alert goes through handleAlertMsg
                // instead of being shown here.
                CCPayProgressDialogUtils.dismissProgressDialog();
                //请求时间戳失败
                handleAlertMsg("登录失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                CCPayProgressDialogUtils.dismissProgressDialog();
                String res = response.body().string();
                // An absent or empty _content means no timestamp; the server's _RejMessage is then
                // shown, or 登录失败 when that is missing too.
                String timeStamp = JSONUtils.getString(res, "_content", "");
                if (timeStamp.length() == 0) {
                    String errMsg = JSONUtils.getString(res, CCConstants.HTTP_RESPMSG_KEY, "登录失败");
                    handleAlertMsg(errMsg);
                } else {
                    doSubmitLogin(timeStamp);
                }
            }
        });
    }

    /**
     * 提交登录
     */
    private void doSubmitLogin(String timeStamp) {
        // While the field still shows the saved number masked, the saved value is sent.
        // Otherwise spaces are stripped from the typed text.
        if (StringUtils.isEmpty(preferencesUtils.getValue()) || !mobileEdText.getText().toString()
                .equals(preferencesUtils.getValue().replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"))) {
            // Reached when nothing is saved or the field no longer shows the masked saved number:
            // a typed 139 1234 5678 becomes 13912345678.
            String mobile = mobileEdText.getText().toString().replace(" ", "");
            phone = mobile;
        } else {
            // The field still shows 138****5678 for a saved 13812345678, so the full saved number
            // is sent instead of the masked text.
            phone = preferencesUtils.getValue();
        }
        // Each attempt reads the password with the timestamp from its own fetch.
        String password = passwordCEd.getValue(timeStamp);
        // When a check fails, checkInput has already queued an alert and no request is sent; the
        // progress dialog was dismissed before this method ran.
        if (checkInput(phone)) {
            // This runs on the HTTP callback thread, so the progress dialog for the login request
            // is shown through the handler.
            handler.sendEmptyMessage(HANDLE_PROGRS_MSG);
            RequestBody body = new FormBody.Builder()
                    .add("Id", phone)
                    .add("Password", password)
                    .build();
            httpUtils.doSubmitLogin(body, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    CCPayProgressDialogUtils.dismissProgressDialog();
                    handleAlertMsg("登录失败");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    CCPayProgressDialogUtils.dismissProgressDialog();
                    String res = response.body().string();
                    // Success depends only on _Return equalling 000000; a missing key yields an
                    // empty string and falls to the error branch.
                    String errCode = JSONUtils.getString(res, CCConstants.HTTP_RESPCODE_KEY, "");
                    if (CCConstants.HTTP_SUCCESS_CODE.equals(errCode)) {
                        //登录成功，回传随机码
                        String result = JSONUtils.getString(res, "result", "");
                        // RanCode is looked up in the string taken from the result field; if
                        // either is missing the code is empty but is still reported as success.
                        String ranCode = JSONUtils.getString(result, "RanCode", "");
                        Bundle bundle = new Bundle();
                        bundle.putString("code", ranCode);
                        // The field value is copied into the bundle so the handler saves the same
                        // number that was sent.
                        bundle.putString("phone",phone);
                        Message msg = new Message();
                        msg.what = HANDLE_SUCCESS_MSG;
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    } else {
                        //提示错误信息
                        String errMsg = JSONUtils.getString(res, CCConstants.HTTP_RESPMSG_KEY, "登录失败");
                        handleAlertMsg(errMsg);
                    }
                }
            });
        }
    }

    /**
     * Wraps the text under errMsg, the key the handler reads, so callers on any thread get the
     * dialog shown on the main thread.
     */
    private void handleAlertMsg(String errMsg) {
        Bundle bundle = new Bundle();
        bundle.putString("errMsg", errMsg);
        Message message = new Message();
        message.what = HANDLE_ALERT_MSG;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * 显示提醒信息
     *
     * @param msg 提醒信息
     */
    private void showAlertDialog(String msg) {
        // The dialog only closes itself; it neither finishes the activity nor reports a result, so
        // the user can retry.
        new AlertDialog.Builder(LoginActivity.this)
                .setTitle("温馨提示")
                .setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Checks run in a fixed order and only the first failure is alerted: for the ten-digit phone
     * 1381234567 with a valid password, the eleven-digit alert is shown and false is returned.
     */
    private boolean checkInput(String phone) {
        boolean verifyResult = false;

        if (phone == null || phone.length() == 0) {
            handleAlertMsg("电话不能为空");
        } else if (passwordCEd.length() == 0) {
            handleAlertMsg("密码不能为空");
        } else if (phone.length() != 11) {
            handleAlertMsg("请确认电话位数为11位");
        } else if (passwordCEd.length() < CCConstants.PASSWORD_MIN_LEN
                || passwordCEd.length() > CCConstants.PASSWORD_MAX_LEN) {
            // The password length must lie between 6 and 20 inclusive, per the login constants.
            handleAlertMsg("请确认密码位数为6-20位");
        } else if (passwordCEd.verify() != 0) {
            // verify() must return 0; any other value is reported as a password that does not mix
            // letters and digits.
            handleAlertMsg("请确认你的密码是字母和数字组合");
        } else {
            verifyResult = true;
        }

        return verifyResult;
    }

    @Override
    public void onBackPressed() {
        // Cancel is reported before super.onBackPressed closes the screen, matching the back bar's
        // result.
        CCResult result = new CCResult(CCConstants.ERRORCODE_CANCEL,"CANCEL","CANCEL");
        CCLoginForKSRCB.ccCallback.done(result);

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //密码控件释放内存资源
        if(passwordCEd != null) {
            // The null check covers a destroy that happens before initView assigned the control.
            passwordCEd.onDestroy();
        }
    }
}
