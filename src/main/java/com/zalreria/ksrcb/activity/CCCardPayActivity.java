/*
 * Card payment screen where the user enters a card number and phone, requests an SMS code, then
 * submits the code. A successful check opens CCPswVerifyActivity with the trade number and the
 * returned AuthCode. Both requests go through CCOkHttpUtils, and their callbacks route toasts,
 * alerts and the resend countdown through handler, which runs on the UI thread. The tradeNo from
 * the launching Intent is sent with every request. Results set for the caller are 1 on back, 2 on
 * a missing trade number, and 0 when the password screen returns 0.
 */
package com.zalreria.ksrcb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreria.ksrcb.utils.CCOkHttpUtils;
import com.zalreria.ksrcb.utils.CCPayProgressDialogUtils;
import com.zalreria.ksrcb.utils.JSONUtils;
import com.zalreria.ksrcb.utils.LogUtils;
import com.zalreria.ksrcb.utils.MResource;
import com.zalreria.ksrcb.utils.StringUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 银行卡支付Activity
 */
public class CCCardPayActivity extends Activity implements View.OnClickListener{
    /**
     * Message codes for handler; each what value selects one UI action in handleMessage.
     */
    private static final int HANDLE_TOAST_MSG = 20001;
    private static final int HANDLE_ALERT_MSG = 20002;
    private static final int HANDLE_TIMER_MSG = 20003;
    private static final int HANDLE_PROGRS_MSG = 20004;

    /**
     * Request code for the password screen; onActivityResult reacts only to results that carry it.
     */
    private static final int BANK_PAY_REQ_FLAG = 20010;
    private Context context;
    private String tradeNo;

    private EditText edCardNo;
    private EditText edPhoneNo;
    private EditText edVeriCode;
    private TextView tvGetCode;

    private CCOkHttpUtils httpUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name at runtime through MResource, here and in
        // every findViewById and click comparison.
        setContentView(MResource.getIdByName(this, "layout", "activity_cccard_pay"));
        this.context = this;
        this.httpUtils = new CCOkHttpUtils(this);
        try{
            this.tradeNo = getIntent().getStringExtra("tradeNo");
            // A missing or empty trade number ends the screen with result 2, as does any exception
            // while reading the Intent.
            if (StringUtils.isEmpty(tradeNo)) {
                setResult(2);
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
            setResult(2);
            finish();
        }

        initView();
    }

    /**
     * 初始化视图相关控件
     */
    private void initView() {

        //设置标题
        TextView title = ((TextView) findViewById(MResource.getIdByName(this, "id", "tabbar_title")));
        title.setText("收银台");

        //左上返回键
        RelativeLayout backView = (RelativeLayout)findViewById(MResource.getIdByName(this, "id", "tabbar_back"));

        backView.setOnClickListener(this);

        this.edCardNo = (EditText)findViewById(MResource.getIdByName(this, "id", "ed_card_no"));
        this.edPhoneNo = (EditText)findViewById(MResource.getIdByName(this, "id", "ed_phone_no"));
        this.edVeriCode = (EditText)findViewById(MResource.getIdByName(this, "id", "ed_verify_code"));
        this.tvGetCode = (TextView)findViewById(MResource.getIdByName(this, "id", "tv_get_code"));

        Button btnSubmit = (Button)findViewById(MResource.getIdByName(this, "id", "btn_submit"));

        this.tvGetCode.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Ids are resolved by name on each click and compared with the clicked view. The back
        // arrow sets result 1, like the hardware back key.
        if (view.getId() == MResource.getIdByName(this, "id", "tabbar_back")) {
            setResult(1);
            finish();
        }else if (view.getId() == MResource.getIdByName(this, "id", "tv_get_code")) {
            getSMSCode();
        } else if (view.getId() == MResource.getIdByName(this, "id", "btn_submit")) {
            checkSmsCode();
        }
    }

    /**
     * 获取短信验证码
     */
    private void getSMSCode() {
        // Spaces are stripped, so input typed as 138 0000 0000 is sent as 13800000000.
        final String cardNo = edCardNo.getText().toString().replace(" ", "");
        final String phone = edPhoneNo.getText().toString().replace(" ", "");

        // On invalid input checkInputForSMS has already queued a toast, so this only stops before
        // the dialog and the request.
        if (!checkInputForSMS(cardNo, phone)) {

            return;
        }

        CCPayProgressDialogUtils.showProgressDialog(this, "处理中...");

        httpUtils.getSMSCode(cardNo, phone, tradeNo, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CCPayProgressDialogUtils.dismissProgressDialog();
                LogUtils.w("exception:" + e.getMessage());
                handleToastMsg("获取短信验证码失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                CCPayProgressDialogUtils.dismissProgressDialog();
                String res = response.body().string();
                // A _Return of 000000 counts as success. Any other value, including a missing
                // field read as empty, shows _RejMessage or the default text in an alert.
                String errCode = JSONUtils.getString(res, "_Return", "");
                if ("000000".equals(errCode)) {
                    // 验证码获取成功
                    handler.sendEmptyMessage(HANDLE_TIMER_MSG);
                    return;
                }

                LogUtils.w("SMS req fail:" + res);
                String errMsg = JSONUtils.getString(res, "_RejMessage", "交易失败");
                LogUtils.w("errMsg: "+ errMsg);
                handleAlertMsg(errMsg);
            }
        });
    }

    /**
     * 校验短信验证码
     */
    private void checkSmsCode() {
        final String cardNo = edCardNo.getText().toString().replace(" ", "");
        final String phone = edPhoneNo.getText().toString().replace(" ", "");
        final String veriCode = edVeriCode.getText().toString().replace(" ", "");

        // Only complete card, phone and code input reaches the request; the check shows a toast
        // for the first empty field.
        if (checkInputForPay(cardNo, phone, veriCode)) {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("cardNo", cardNo);
                jsonObject.put("phone", phone);
                jsonObject.put("veriCode", veriCode);
                jsonObject.put("tradeNo", tradeNo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The progress dialog is posted through handler here, so it appears once the current
            // click handling has returned.
            handler.sendEmptyMessage(HANDLE_PROGRS_MSG);

            httpUtils.checkSMSCode(cardNo, phone, veriCode, tradeNo, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    CCPayProgressDialogUtils.dismissProgressDialog();
                    LogUtils.w("cardpay fail result: " + e.getMessage());
                    handleToastMsg("支付失败");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    CCPayProgressDialogUtils.dismissProgressDialog();

                    String s = response.body().string();
                    String errCode = JSONUtils.getString(s, "_Return", "");
                    // On success the AuthCode field, or an empty string if it is absent, goes to
                    // the password screen; no result is set here.
                    if ("000000".equals(errCode)) {
                        String AuthCode = JSONUtils.getString(s, "AuthCode", "");
                        gotoPasswordView(AuthCode);
                        return;
                    }

                    String errMsg = JSONUtils.getString(s, "_RejMessage", "交易失败");
                    LogUtils.w("errMsg: "+ errMsg);
                    handleAlertMsg(errMsg);
                }
            });
        }
    }

    /**
     * 提醒错误消息
     * @param errMsg 错误消息
     */
    private void handleAlertMsg(String errMsg){
        // Wraps the text in a Bundle under errMsg so handler can show it in an AlertDialog;
        // handleToastMsg does the same with the toast code.
        Bundle bundle = new Bundle();
        bundle.putString("errMsg",errMsg);
        Message message = new Message();
        message.what = HANDLE_ALERT_MSG;
        message.setData(bundle);
        handler.sendMessage(message);

    }

    /**
     * 显示错误信息
     * @param errMsg 错误消息
     */
    private void handleToastMsg(String errMsg) {
        Bundle bundle = new Bundle();
        bundle.putString("errMsg",errMsg);
        Message message = new Message();
        message.what = HANDLE_TOAST_MSG;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Single dispatcher for UI work requested by validation and by the HTTP callbacks; what values
     * not listed are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_TOAST_MSG:
                    Bundle b = msg.getData();
                    String errMsg = b.getString("errMsg");
                    Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                    break;
                case HANDLE_ALERT_MSG:
                    String errMsg2 = msg.getData().getString("errMsg");
                    showAlertDialog(errMsg2);
                    break;

                case HANDLE_TIMER_MSG:
                    // Each HANDLE_TIMER_MSG starts a new timer of 60000 ms that ticks every 1000
                    // ms. The label shows whole seconds left, so 59999 ms shows as 59s, and the
                    // link stays disabled until onFinish turns it back into the resend prompt.
                    final CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            tvGetCode.setText(millisUntilFinished / 1000 + "s");
                            tvGetCode.setTextColor(Color.parseColor("#666666"));
                            tvGetCode.setEnabled(false);
                        }

                        @Override
                        public void onFinish() {
                            tvGetCode.setText("重新获取");
                            tvGetCode.setTextColor(Color.parseColor("#005dc1"));
                            tvGetCode.setEnabled(true);
                        }
                    };
                    countDownTimer.start();
                    break;
                case HANDLE_PROGRS_MSG:
                    CCPayProgressDialogUtils.showProgressDialog(CCCardPayActivity.this,"处理中...");
                    break;
            }
        }
    };

    /**
     * 显示提醒框
     * @param msg 错误提醒消息
     */
    private void showAlertDialog(String msg) {

        // The dialog has one confirm button that only dismisses it, so the form stays open for
        // another try.
        new AlertDialog.Builder(context).setTitle("温馨提示").setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();

    }

    /**
     * 验证短信验证码输入参数是否合法
     * @param cardNo 卡号
     * @param phone 卡绑定的手机号码
     * @return  true-合法，false-不合法
     */
    private boolean checkInputForSMS(String cardNo, String phone) {
        // Checks run in order and stop at the first empty field, so each attempt shows one toast
        // at most.
        if (StringUtils.isEmpty(cardNo)) {
            handleToastMsg("卡号不能为空");
            return false;
        }

        if (StringUtils.isEmpty(phone)) {
            handleToastMsg("电话不能为空");
            return false;
        }
        return true;
    }

    /**
     * 验证支付输入参数是否合法
     * @param cardNo 卡号
     * @param phone 卡绑定的手机号码
     * @param veriCode 短信验证码
     * @return true-合法，false-不合法
     */
    private boolean checkInputForPay(String cardNo, String phone, String veriCode) {
        // Same order as checkInputForSMS, with the SMS code checked last. For example, an empty
        // phone and an empty code give only the phone toast.
        if (StringUtils.isEmpty(cardNo)) {
            handleToastMsg("卡号不能为空");
            return false;
        }

        if (StringUtils.isEmpty(phone)) {
            handleToastMsg("电话不能为空");
            return false;
        }

        if (StringUtils.isEmpty(veriCode)) {
            handleToastMsg("短信验证码不能为空");
            return false;
        }

        return true;
    }


    /**
     * Finishes without setting a result, unlike the back arrow and the back key, which both set 1.
     */
    public void onBackClick(View v) {
        finish();
    }

    /**
     * 跳转到输入密码界面
     * @param authCode 鉴权码
     */
    private void gotoPasswordView(String authCode) {
        // Started for a result so that a 0 from the password screen can be passed back to this
        // screen's caller.
        Intent intent = new Intent();
        intent.setClass(this, CCPswVerifyActivity.class);
        intent.putExtra("tradeNo", tradeNo);
        intent.putExtra("AuthCode", authCode);
        startActivityForResult(intent, BANK_PAY_REQ_FLAG);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets result 1 and finishes before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(1);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent date) {
        super.onActivityResult(requestCode, resultCode, date);
        if (BANK_PAY_REQ_FLAG == requestCode) {
            // Only result 0 is forwarded and closes this screen; any other result leaves the card
            // form open.
            if (resultCode == 0) {
                setResult(0);
                finish();
            }
        }
    }

}
