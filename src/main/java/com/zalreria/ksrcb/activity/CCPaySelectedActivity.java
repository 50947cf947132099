/*
 * Runs a checkout screen for one order passed in the launching Intent: the user can pay with a
 * stored bank card, by entering a card, or through Alipay, WeChat or UnionPay when the order's
 * channel list offers them. onCreate binds the views, then getExtraParams checks the JSON
 * "payParams" and fills the screen through updatePaymentView, then a local broadcast receiver is
 * registered for WeChat results. The pay button first asks the server to check the order;
 * doPaymentClick then opens a card screen or fetches third-party pay parameters and hands them to
 * the matching SDK. Results come back through mHandler, onActivityResult or the receiver and are
 * reported to CCPay.payCallback. The chosen method is kept in the shared CCCache singleton as
 * selectedPayType.
 */
package com.zalreria.ksrcb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.zalreria.ksrcb.CCCache;
import com.zalreria.ksrcb.CCPay;
import com.zalreria.ksrcb.constant.CCConstants;
import com.zalreria.ksrcb.entity.CCAliPayResult;
import com.zalreria.ksrcb.entity.CCPayResult;
import com.zalreria.ksrcb.utils.CCOkHttpUtils;
import com.zalreria.ksrcb.utils.CCPayProgressDialogUtils;
import com.zalreria.ksrcb.utils.JSONUtils;
import com.zalreria.ksrcb.utils.LogUtils;
import com.zalreria.ksrcb.utils.MResource;
import com.zalreria.ksrcb.utils.StringUtils;
import com.zalreria.ksrcb.view.CCExpandView;
import com.zalreria.ksrcb.view.CCPickerView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;

public class CCPaySelectedActivity extends Activity implements View.OnClickListener {

	/**
	 * ALI_SDK_PAY_FLAG and the HANDLE_ codes are msg.what values for mHandler. BANK_PAY_REQ_FLAG
	 * is the request code for both card screens, so onActivityResult treats any other request code
	 * as a UnionPay return.
	 */
	private static final int ALI_SDK_PAY_FLAG = 10001; // 阿里SDK支付回调
	private static final int BANK_PAY_REQ_FLAG = 10002;// 跳转到银行卡支付界面
	private static final int HANDLE_ALERT_MSG = 10010;// 提示信息
	private static final int HANDLE_UNION_PAY = 10011;// 银联支付回调

	private RelativeLayout unionpayLayout;
	private RelativeLayout alipayLayout;
	private RelativeLayout wechatLayout;
	private RelativeLayout cardNoView;
	private LinearLayout paylistLayout;
	private View cardSplitView;
	private ImageView ivUnionCheck;
	private ImageView ivAlipayCheck;
	private ImageView ivWechatCheck;
	private ImageView ivArrow;
	private ImageView ivCardCheck;
	private TextView tvAmount;
	private TextView tvCardNo;
	private TextView tvBalance;
	private TextView tvTips;
	private TextView tvTotalAmount;
	private Button payBtn;

	private View detailSplitView;
	private CCExpandView expandView;

	/**
	 * Trade number from the "tradeNo" extra. Every server call (state check, prepay parameters,
	 * close) and both card screens are keyed by it.
	 */
	private String transReceipt;

	/**
	 * Raw "AcNoList" from the params. When it is null or empty the card row is hidden and the BANK
	 * path goes straight to manual card entry.
	 */
	private JSONArray jsonArray;
	/**
	 * One map per stored card, read by the keys "AvailBal", "value" and "AcNo". Picker entry 0 is
	 * manual entry, so picker option n maps to entry n-1 here.
	 */
	private List<Map<String, Object>> cardList = new ArrayList<Map<String, Object>>();
	/**
	 * Set only by refreshCardView. doPaymentClick reads it to choose which card's AcNo goes to the
	 * password screen.
	 */
	private int cardIndex = 0;// 默认第一张卡

	/**
	 * Built only when stored cards exist, which is also the only time the card row that opens it
	 * is visible.
	 */
	private CCPickerView pickerView;
	/**
	 * Created fresh for each WeChat payment and detached in onDestroy.
	 */
	private IWXAPI iwxapi;
	private Context context;

	private CCPayActionReceiver actionReceiver;
	private CCOkHttpUtils httpUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters here: initView must bind the views before getExtraParams writes into
		// them. getExtraParams may already call finish() on bad input; the receiver is still
		// registered and is removed again in onDestroy.
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(this, "layout", "activity_ccpay_selected"));
		context = this;
		httpUtils = new CCOkHttpUtils(this);
		initView();
		getExtraParams();
		initActionReceiver();
	}

	private void initView() {
		// Views are found by resource name through MResource rather than generated ids. The
		// initial state is: details collapsed, bank card checked, other methods unchecked,
		// low-balance tip hidden, and the pay button red and clickable.
		TextView tvTitle = (TextView) findViewById(MResource.getIdByName(this, "id", "tabbar_title"));
		tvTitle.setText("收银台");
		RelativeLayout backView = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "tabbar_back"));
		backView.setOnClickListener(this);

		tvAmount = (TextView) findViewById(MResource.getIdByName(this, "id", "payment_amount"));
		tvAmount.setText("");
		tvTotalAmount = (TextView) findViewById(MResource.getIdByName(this, "id", "payment_totalamount"));
		tvTotalAmount.setText("");
		RelativeLayout arrowView = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "payment_arrow"));
		arrowView.setOnClickListener(this);
		ivArrow = (ImageView) findViewById(MResource.getIdByName(this, "id", "payment_arrow_iv"));
		ivArrow.setImageResource(MResource.getIdByName(this, "drawable", "arrow_down"));

		detailSplitView = findViewById(MResource.getIdByName(this, "id", "payment_detail_split"));
		detailSplitView.setVisibility(View.GONE);

		expandView = (CCExpandView) findViewById(MResource.getIdByName(getApplication(), "id", "payment_expand_view"));
		expandView.setContentView();
		expandView.collapse();

		RelativeLayout cardCheckView = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "payment_card_check"));
		cardCheckView.setOnClickListener(this);
		ivCardCheck = (ImageView) findViewById(MResource.getIdByName(this, "id", "payment_card_check_iv"));
		ivCardCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_checked"));
		// Bank card is the default method, so doPaymentClick takes the card path unless the user
		// checks another row.
		CCCache.getInstance().selectedPayType = "BANK";

		cardSplitView = findViewById(MResource.getIdByName(this, "id", "payment_card_split"));
		cardNoView = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "payment_card"));
		cardNoView.setOnClickListener(this);
		tvCardNo = (TextView) findViewById(MResource.getIdByName(this, "id", "payment_cardno_tv"));
		tvBalance = (TextView) findViewById(MResource.getIdByName(this, "id", "payment_balance"));
		
		unionpayLayout = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "unionpay_layout"));
		alipayLayout = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "alipay_layout"));
		wechatLayout = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "wechat_layout"));
		paylistLayout = (LinearLayout) findViewById(MResource.getIdByName(this, "id", "payment_list"));

		RelativeLayout unionCheckView = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "payment_union_check"));
		unionCheckView.setOnClickListener(this);
		ivUnionCheck = (ImageView) findViewById(MResource.getIdByName(this, "id", "payment_union_check_iv"));
		ivUnionCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));

		RelativeLayout alipayCheckView = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "payment_alipay_check"));
		alipayCheckView.setOnClickListener(this);
		ivAlipayCheck = (ImageView) findViewById(MResource.getIdByName(this, "id", "payment_alipay_check_iv"));
		ivAlipayCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));

		RelativeLayout wechatCheckView = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "payment_wechat_check"));
		wechatCheckView.setOnClickListener(this);
		ivWechatCheck = (ImageView) findViewById(MResource.getIdByName(this, "id", "payment_wechat_check_iv"));
		ivWechatCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));

		tvTips = (TextView) findViewById(MResource.getIdByName(this, "id", "payment_balance_less"));
		tvTips.setVisibility(View.GONE);
		payBtn = (Button) findViewById(MResource.getIdByName(this, "id", "payment_btn"));
		payBtn.setBackgroundColor(getResources().getColor(MResource.getIdByName(this, "color", "bloodRed")));
		payBtn.setOnClickListener(this);
	}

	/**
	 * 获取跳转页面时传递的相关参数
	 */
	private void getExtraParams() {
		// Any missing required value (the tradeNo extra, MerName, MerOrderAmount, MerOrderNo,
		// MerOrderTime or PayChannelList) reports FAIL with code 10 and closes the screen. An
		// exception while parsing reports code 12 with the exception message.
		try {
			Intent intent = this.getIntent();
			String payParams = intent.getStringExtra("payParams");
			transReceipt = intent.getStringExtra("tradeNo");
			if (StringUtils.isEmpty(payParams)) {
				CCPayResult result = new CCPayResult("FAIL", 10, "FAIL_INVALID_PARAMS");
				CCPay.payCallback.done(result);
				finish();
			} else {
				jsonArray = JSONUtils.getJSONArray(payParams, "AcNoList", null);
				List<String> channelList = JSONUtils.getStringList(payParams, "PayChannelList", null);
				String merName = JSONUtils.getString(payParams, "MerName", "");
				String orderAmt = JSONUtils.getString(payParams, "MerOrderAmount", "");
				String transNo = JSONUtils.getString(payParams, "MerOrderNo", "");
				String transTime = JSONUtils.getString(payParams, "MerOrderTime", "");
				if (StringUtils.isEmpty(transReceipt) || StringUtils.isEmpty(merName) || StringUtils.isEmpty(orderAmt) || StringUtils.isEmpty(transNo)
						|| StringUtils.isEmpty(transTime) || channelList == null) {
					CCPayResult result = new CCPayResult("FAIL", 10, "FAIL_INVALID_PARAMS");
					CCPay.payCallback.done(result);
					finish();
				} else {
					// The raw params are stored globally only after every required field has
					// passed the check above.
					CCConstants.paymentInfo = payParams;
					// Keeps only the text before the first dot. For example, "103005.123" becomes
					// "103005" before it is shown in the detail view.
					if (transTime.contains(".")) {
						String[] timeList = transTime.split("\\.");
						if (timeList != null && timeList.length > 0) {
							transTime = timeList[0];
						}
					}
					updatePaymentView(channelList, merName, orderAmt, transNo, transTime);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			CCPayResult result = new CCPayResult("FAIL", 12, e.getMessage());
			CCPay.payCallback.done(result);
			finish();
		}
	}

	/**
	 * 注册本地广播接收器
	 */
	private void initActionReceiver() {
		actionReceiver = new CCPayActionReceiver();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		// The filter uses the same action that CCPayActionReceiver checks again. Registration goes
		// through LocalBroadcastManager, so only broadcasts sent within this app arrive.
		lbm.registerReceiver(actionReceiver, new IntentFilter("com.zalreria.ksrcb.CCPay.BROADCAST_SEND"));
	}

	/**
	 * 更新页面数据
	 * 
	 * @param channelList
	 * @param merName
	 * @param orderAmt
	 * @param transNo
	 * @param transTime
	 */
	private void updatePaymentView(List<String> channelList, String merName, String orderAmt, String transNo, String transTime) {
		// The branch is chosen by the number of channels. The case comments assume the bank
		// channel takes one slot. With two entries, one of them "WECH", only the WeChat row is
		// shown. With three entries, the matching pair of rows is shown. Four entries show all
		// three rows without checking names. Any other size hides the whole list.
		tvAmount.setText("支付金额 " + orderAmt + "元");
		expandView.setText(merName, transNo, transTime);
		tvTotalAmount.setText("合计： " + orderAmt + "元");
		if (StringUtils.isArrayEmpty(jsonArray)) {
			cardNoView.setVisibility(View.GONE);
			cardSplitView.setVisibility(View.GONE);
		} else {
			cardNoView.setVisibility(View.VISIBLE);
			cardSplitView.setVisibility(View.VISIBLE);
			cardList = JSONUtils.parseKeyAndValueToList(jsonArray);
			CCCache.getInstance().setGlobalCardList(cardList);// 缓存卡信息数据
			// Shows the first card and sets the button state before the picker is built, so
			// cardIndex starts at 0.
			refreshCardView(orderAmt, 0);
			initPopupWindow(orderAmt);
		}

		alipayLayout.setVisibility(View.GONE);
		wechatLayout.setVisibility(View.GONE);
		unionpayLayout.setVisibility(View.GONE);
		LogUtils.w("channel:" + channelList.size());
		switch (channelList.size()) {
		case 1:// 只有银行卡通道
			paylistLayout.setVisibility(View.GONE);
			break;
		case 2:// 有银行卡通道，还有一个支付通道
			if (channelList.contains("ALPA"))
				alipayLayout.setVisibility(View.VISIBLE);
			if (channelList.contains("WECH"))
				wechatLayout.setVisibility(View.VISIBLE);
			if (channelList.contains("UNPY"))
				unionpayLayout.setVisibility(View.VISIBLE);
			break;
		case 3:// 有银行卡通道，还有两个支付通道
			if (channelList.contains("ALPA") && channelList.contains("WECH")) {
				alipayLayout.setVisibility(View.VISIBLE);
				wechatLayout.setVisibility(View.VISIBLE);
			} else if (channelList.contains("ALPA") && channelList.contains("UNPY")) {
				alipayLayout.setVisibility(View.VISIBLE);
				unionpayLayout.setVisibility(View.VISIBLE);
			} else if (channelList.contains("WECH") && channelList.contains("UNPY")) {
				wechatLayout.setVisibility(View.VISIBLE);
				unionpayLayout.setVisibility(View.VISIBLE);
			}
			break;
		case 4:// 有银行卡通道，还有3个支付通道
			alipayLayout.setVisibility(View.VISIBLE);
			wechatLayout.setVisibility(View.VISIBLE);
			unionpayLayout.setVisibility(View.VISIBLE);
			break;
		default:
			paylistLayout.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Shows the card at curSelect and formats its AvailBal to two decimals. If AvailBal is not
	 * numeric, the raw string is kept. The pay button is disabled when the order amount exceeds
	 * the balance.
	 */
	private void refreshCardView(String orderAmt, int curSelect) {
		cardIndex = curSelect;
		String balance = (String) cardList.get(curSelect).get("AvailBal");
		tvCardNo.setText((String) cardList.get(curSelect).get("value"));
		try {
			Double dou = Double.valueOf(balance);
			balance = String.format("%.2f", dou);
		} catch (Exception e) {
			e.printStackTrace();
			balance = (String) cardList.get(curSelect).get("AvailBal");
		}
		tvBalance.setText("可用余额" + balance + "元");
		// Commas are stripped before comparing. For example, order "1,200.00" against balance
		// "1000" gives 1200 > 1000, so the tip shows and the button turns grey and unclickable.
		// Equal values still allow payment, because only a result greater than zero blocks it.
		BigDecimal amtBD = new BigDecimal(Double.parseDouble(orderAmt.replace(",", "")));
		BigDecimal balBD = new BigDecimal(Double.parseDouble(balance.replace(",", "")));
		if (amtBD.compareTo(balBD) > 0) {
			tvTips.setVisibility(View.VISIBLE);
			payBtn.setBackgroundColor(getResources().getColor(MResource.getIdByName(this, "color", "lightGrey")));
			payBtn.setClickable(false);
		} else {
			tvTips.setVisibility(View.GONE);
			payBtn.setBackgroundColor(getResources().getColor(MResource.getIdByName(this, "color", "bloodRed")));
			payBtn.setClickable(true);
		}
	}

	private void initPopupWindow(final String orderAmt) {

		// Entries are "手动输入" first, then each card's "value", falling back to its "AcNo" when
		// "value" is empty.
		ArrayList<String> list = new ArrayList<String>();
		list.add("手动输入");
		for (int i = 0; i < cardList.size(); i++) {
			String cardNoShow = (String) cardList.get(i).get("value");
			if (StringUtils.isEmpty(cardNoShow)) {
				cardNoShow = (String) cardList.get(i).get("AcNo");
			}
			list.add(cardNoShow);
		}
		// 条件选择器
		pickerView = new CCPickerView<String>(this);
		pickerView.setTitle("");
		pickerView.setBtnText("确定", "取消");
		pickerView.setPicker(list);
		// 不循环滚动
		pickerView.setCyclic(false);
		// 设置默认选中项
		pickerView.setSelectOptions(0);
		pickerView.setOnoptionsSelectListener(new CCPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// Entry 0 opens manual card entry. Any other entry is offset by one back into
				// cardList, so option 1 shows the first card.
				if (options1 == 0) {
					gotoCardPayView();
				} else {
					refreshCardView(orderAmt, options1 - 1);// 刷新展现的卡信息
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Clicks are dispatched by comparing the view id with ids resolved by name. The back row
		// reports CANCEL with code 1, the same as onBackPressed.
		if (view.getId() == MResource.getIdByName(this, "id", "tabbar_back")) {
			CCPayResult result = new CCPayResult("CANCEL", 1, "CANCEL");
			CCPay.payCallback.done(result);
			finish();
		} else if (view.getId() == MResource.getIdByName(this, "id", "payment_arrow")) {
			if (expandView.isExpand()) {
				expandView.collapse();
				detailSplitView.setVisibility(View.GONE);
				ivArrow.setImageResource(MResource.getIdByName(this, "drawable", "arrow_down"));
			} else {
				expandView.expand();
				detailSplitView.setVisibility(View.VISIBLE);
				ivArrow.setImageResource(MResource.getIdByName(this, "drawable", "arrow_up"));
			}
		} else if (view.getId() == MResource.getIdByName(this, "id", "payment_card_check")) {
			// Each check row sets its own icon to checked and clears the other three, so exactly
			// one method appears selected, matching selectedPayType.
			ivCardCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_checked"));
			ivUnionCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
			ivAlipayCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
			ivWechatCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
			CCCache.getInstance().selectedPayType = "BANK";
			// The card keeps the low-balance state that refreshCardView set.
			boolean enough = tvTips.getVisibility() != View.VISIBLE;
			payBtn.setBackgroundColor(getResources().getColor(MResource.getIdByName(this, "color", enough ? "bloodRed" : "lightGrey")));
			payBtn.setClickable(enough);
		} else if (view.getId() == MResource.getIdByName(this, "id", "payment_union_check")) {
			ivUnionCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_checked"));
			ivCardCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
			ivAlipayCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
			ivWechatCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
			CCCache.getInstance().selectedPayType = "UNPY";
			// Third-party methods do not depend on the card balance, so the button is re-enabled
			// even after a low-balance card greyed it out.
			payBtn.setBackgroundColor(getResources().getColor(MResource.getIdByName(this, "color", "bloodRed")));
			payBtn.setClickable(true);
		} else if (view.getId() == MResource.getIdByName(this, "id", "payment_alipay_check")) {
			ivAlipayCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_checked"));
			ivCardCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
			ivUnionCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
			ivWechatCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
			CCCache.getInstance().selectedPayType = "ALPA";
			payBtn.setBackgroundColor(getResources().getColor(MResource.getIdByName(this, "color", "bloodRed")));
			payBtn.setClickable(true);
		} else if (view.getId() == MResource.getIdByName(this, "id", "payment_wechat_check")) {
			ivWechatCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_checked"));
			ivCardCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
			ivUnionCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
			ivAlipayCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
			CCCache.getInstance().selectedPayType = "WECH";
			payBtn.setBackgroundColor(getResources().getColor(MResource.getIdByName(this, "color", "bloodRed")));
			payBtn.setClickable(true);
		} else if (view.getId() == MResource.getIdByName(this, "id", "payment_card")) {
			// This row is visible only when cards exist, which is when pickerView was created.
			pickerView.show();
		} else if (view.getId() == MResource.getIdByName(this, "id", "payment_btn")) {
			checkStatePayment();
		}
	}

	/**
	 * 调用接口检查订单处于可支付状态
	 */
	private void checkStatePayment(){
		// The progress dialog stays up until doPaymentClick or handlePayment dismisses it. Both a
		// response and a network failure lead to doPaymentClick, so the outcome of the state check
		// never stops the payment; the response body is closed without being read.
		CCPayProgressDialogUtils.showProgressDialog(context, "处理中...");
		httpUtils.checkStatePayment(transReceipt, new Callback() {
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				response.close();
				doPaymentClick();
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				doPaymentClick();
				LogUtils.w("errorMsg:" + e.getMessage());
			}
		});
	}

	/**
	 * 执行支付逻辑
	 */
	private void doPaymentClick(){
		// For BANK, the dialog is closed at once. With no stored cards the manual entry screen
		// opens; otherwise the password screen gets the trade number and the selected card's AcNo.
		// For other methods the dialog stays up until handlePayment gets its answer.
		if (CCCache.getInstance().selectedPayType == "BANK") {
			CCPayProgressDialogUtils.dismissProgressDialog();
			if (StringUtils.isArrayEmpty(jsonArray)) {
				gotoCardPayView();
			} else {
				Intent intent = new Intent();
				intent.setClass(this, CCPswVerifyActivity.class);
				intent.putExtra("tradeNo", transReceipt);
				String cardNoShow = (String) cardList.get(cardIndex).get("AcNo");
				intent.putExtra("AcNoList", cardNoShow);
				startActivityForResult(intent, BANK_PAY_REQ_FLAG);
			}
		}else {
			handlePayment();
		}
	}
	
	/**
	 * 跳转到银行卡输入页面界面
	 */
	private void gotoCardPayView() {
		// Uses the same request code as the password screen, so onActivityResult handles both card
		// paths alike.
		Intent intent = new Intent();
		intent.setClass(this, CCCardPayActivity.class);
		intent.putExtra("tradeNo", transReceipt);
		startActivityForResult(intent, BANK_PAY_REQ_FLAG);
	}

	/**
	 * 跳转到第三方支付接口
	 */
	private void handlePayment() {
		// Fetches the prepay parameters for the selected method. A "_Return" of "000000" passes
		// the body on to handlePaymentResult. Any other value shows "_RejMessage", defaulting to
		// "交易失败". A network failure shows "获取订单数据失败". All dialogs go through handleAlertMsg, so
		// mHandler builds them.
		httpUtils.getPaymentParam(transReceipt, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				CCPayProgressDialogUtils.dismissProgressDialog();
				LogUtils.w("errorMsg:" + e.getMessage());
				handleAlertMsg("获取订单数据失败");
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				CCPayProgressDialogUtils.dismissProgressDialog();
				String res = response.body().string();
				LogUtils.w("result:" + res);
				String errCode = JSONUtils.getString(res, "_Return", "");
				if ("000000".equals(errCode)) {
					handlePaymentResult(res);
				} else {
					String errMsg = JSONUtils.getString(res, "_RejMessage", "交易失败");
					LogUtils.w("errMsg: " + errMsg);
					handleAlertMsg(errMsg);
				}
			}
		});
	}

	/**
	 * 处理支付参数
	 * 
	 * @param res
	 */
	private void handlePaymentResult(String res) {
		// "PrePay" is an order string for Alipay and UnionPay, but a JSON object with appid,
		// partnerid, prepayid and other keys for WeChat. An empty PrePay blocks Alipay and
		// UnionPay with a "FAIL_INVALID_PARAMS" alert; the WeChat branch has no such check.
		final String orderStr = JSONUtils.getString(res, "PrePay", "");
		LogUtils.w("orderStr:" + orderStr);
		if ("ALPA".equalsIgnoreCase(CCCache.getInstance().selectedPayType)) {
			// 阿里支付
			if (!StringUtils.isEmpty(orderStr)) {
				// payV2 blocks until the Alipay flow ends, so it runs on its own thread and posts
				// the result map to mHandler as ALI_SDK_PAY_FLAG.
				Runnable payRunnable = new Runnable() {
					@Override
					public void run() {
						PayTask payTask = new PayTask(CCPaySelectedActivity.this);
						Map<String, String> result = payTask.payV2(orderStr, true);
						Message msg = new Message();
						msg.what = ALI_SDK_PAY_FLAG;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				};
				Thread payThread = new Thread(payRunnable);
				payThread.start();
			} else {
				handleAlertMsg("FAIL_INVALID_PARAMS");
			}
		} else if ("WECH".equalsIgnoreCase(CCCache.getInstance().selectedPayType)) {
			// 微信支付
			String wechInfo = JSONUtils.getString(res, "PrePay", "");
			String appId = JSONUtils.getString(wechInfo, "appid", "");
			// When PrePay carries no appid, a fixed constant is used. The id is also stored in
			// CCCache as wxAppId.
			if (StringUtils.isEmpty(appId)) {
				appId = "YOUR_WECHAT_APP_ID";
			}
			iwxapi = WXAPIFactory.createWXAPI(this, appId);
			iwxapi.registerApp(appId);
			CCCache.getInstance().wxAppId = appId;
			sendPayReq(wechInfo, appId);
		} else if ("UNPY".equalsIgnoreCase(CCCache.getInstance().selectedPayType)) {
			// 银联支付
			if (!StringUtils.isEmpty(orderStr)) {
				LogUtils.w("银联支付");
				// Goes through mHandler so UPPayAssistEx.startPay runs on the handler's thread
				// rather than in the network callback.
				handleUnionPay(orderStr);
			} else {
				handleAlertMsg("FAIL_INVALID_PARAMS");
			}
		}
	}

	/**
	 * 调用微信支付接口
	 * 
	 * @param payInfo
	 * @param appId
	 */
	private void sendPayReq(String payInfo, String appId) {
		// Copies the lowercase JSON keys into PayReq; a missing key becomes an empty string. No
		// result returns here: the outcome arrives later as a local broadcast handled by
		// CCPayActionReceiver.
		PayReq req = new PayReq();
		req.appId = appId;
		req.partnerId = JSONUtils.getString(payInfo, "partnerid", "");
		req.prepayId = JSONUtils.getString(payInfo, "prepayid", "");
		req.nonceStr = JSONUtils.getString(payInfo, "noncestr", "");
		req.timeStamp = JSONUtils.getString(payInfo, "timestamp", "");
		req.packageValue = JSONUtils.getString(payInfo, "package", "");
		req.sign = JSONUtils.getString(payInfo, "sign", "");
		iwxapi.sendReq(req);
	}
	
	/**
	 * 调用接口关闭交易
	 */
	private void closeCurrentPayment(){
		// Runs when the user cancels inside Alipay (status 6001) or UnionPay ("cancel"). The
		// screen stays open so another method can be tried. Only a network failure shows an alert;
		// a response is just logged.
		CCPayProgressDialogUtils.showProgressDialog(context, "处理中...");
		httpUtils.closePayment(transReceipt, new Callback() {
			
			@Override
			public void onResponse(Call call, Response res) throws IOException {
				CCPayProgressDialogUtils.dismissProgressDialog();
				LogUtils.w("result:" + res.body().string());
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				CCPayProgressDialogUtils.dismissProgressDialog();
				LogUtils.w("errorMsg:" + e.getMessage());
				handleAlertMsg("关闭交易失败");
			}
		});
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * messages posted from the Alipay thread or network callbacks are handled there.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ALI_SDK_PAY_FLAG: {
				CCAliPayResult aliPayResult = new CCAliPayResult((Map<String, String>) msg.obj);
				String resultInfo = aliPayResult.getResult();
				String resultStatus = aliPayResult.getResultStatus();
				LogUtils.w("resultStatus:" + resultStatus);
				LogUtils.w("resultInfo:" + resultInfo);
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					CCPayResult result = new CCPayResult("SUCCESS", 0, resultInfo);
					CCPay.payCallback.done(result);
					finish();
				} else if (TextUtils.equals(resultStatus, "6001")) {
					// 用户中途取消
					closeCurrentPayment();
				} else {
					int errCode = 0;
					if ("其它".equals(resultStatus)) {
						errCode = 13;
					} else {
						errCode = Integer.parseInt(resultStatus);
					}
					CCPayResult result = new CCPayResult("FAIL", errCode, resultInfo);
					CCPay.payCallback.done(result);
					finish();
				}
				break;
			}
			case HANDLE_ALERT_MSG:
				String errMsg = msg.getData().getString("errMsg");
				showAlertDialog(errMsg);
				break;
			case HANDLE_UNION_PAY:
				String orderStr = msg.getData().getString("orderStr");
				LogUtils.w("orderStr：" + orderStr);
				LogUtils.w("ServerMode：" + CCCache.getInstance().unpayServerMode);
				// Two arguments are null, and the server mode comes from CCCache.unpayServerMode.
				// The result returns through onActivityResult with a request code other than
				// BANK_PAY_REQ_FLAG.
				UPPayAssistEx.startPay(CCPaySelectedActivity.this, null, null, orderStr, CCCache.getInstance().unpayServerMode);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the card screens, only resultCode 0 (Activity.RESULT_CANCELED) finishes this screen;
		// other codes leave it open. Any other request code is read as a UnionPay return,
		// described below.
		LogUtils.w("requestCode: " + requestCode + " resultCode: " + resultCode);
		if (BANK_PAY_REQ_FLAG == requestCode) {// 银行卡支付返回
			if (resultCode == 0) {
				finish();
			}
		} else {// 银联支付返回
			// With no data, FAIL 13 "UNKNOWN" is reported but the screen stays open. "success"
			// reports SUCCESS with "result_data" if present and closes. "cancel" closes the trade.
			// Anything else reports FAIL 13 with the raw string and stays open.
			if (data == null) {
				CCPayResult result = new CCPayResult("FAIL", 13, "UNKNOWN");
				CCPay.payCallback.done(result);
			} else {
				String str = data.getExtras().getString("pay_result");
				if ("success".equalsIgnoreCase(str)) {
					if (data.hasExtra("result_data")) {
						String resData = data.getExtras().getString("result_data");
						CCPayResult result = new CCPayResult("SUCCESS", 0, resData);
						CCPay.payCallback.done(result);
						finish();
					} else {
						CCPayResult result = new CCPayResult("SUCCESS", 0, "SUCCESS");
						CCPay.payCallback.done(result);
						finish();
					}
				} else if ("cancel".equalsIgnoreCase(str)) {
					closeCurrentPayment();
				} else {
					CCPayResult result = new CCPayResult("FAIL", 13, str);
					CCPay.payCallback.done(result);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The cancel is reported before super.onBackPressed finishes the activity, matching the
		// back row in onClick.
		CCPayResult result = new CCPayResult("CANCEL", 1, "CANCEL");
		CCPay.payCallback.done(result);
		super.onBackPressed();
	}

	private void handleAlertMsg(String errMsg) {
		// Lets network callbacks request a dialog; the message text travels in the Bundle under
		// "errMsg", and mHandler builds the dialog.
		Bundle bundle = new Bundle();
		bundle.putString("errMsg", errMsg);
		Message message = new Message();
		message.what = HANDLE_ALERT_MSG;
		message.setData(bundle);
		mHandler.sendMessage(message);
	}

	private void handleUnionPay(String orderStr) {
		// The order string travels in the Bundle under "orderStr", which mHandler reads back for
		// HANDLE_UNION_PAY.
		Bundle bundle = new Bundle();
		bundle.putString("orderStr", orderStr);
		Message message = new Message();
		message.what = HANDLE_UNION_PAY;
		message.setData(bundle);
		mHandler.sendMessage(message);
	}

	private void showAlertDialog(String msg) {
		// The dialog is not cancelable, so only the "确定" button closes it; the payment screen
		// stays where it was.
		new AlertDialog.Builder(context).setTitle("温馨提示").setMessage(msg).setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * 处理微信支付返回结果
	 * 
	 * @param params
	 */
	private void disWXPayResult(String params) {
		// Reads "code" and "msg" from the JSON passed by the receiver. Code 0 opens the success
		// page, -2 closes the trade, and any other code opens the failure page with that code. A
		// missing "code" defaults to 0 and so counts as success.
		int errCode = JSONUtils.getInt(params, "code", 0);
		String errMsg = JSONUtils.getString(params, "msg", "");
		if (errCode == 0) {
			skipToSucceedPage(errMsg);
		} else if (errCode == -2) {
			// 用户取消，关闭交易
			httpUtils.closePayment(transReceipt, new Callback() {

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					CCPayProgressDialogUtils.dismissProgressDialog();
					String res = response.body().string();
					LogUtils.w("result:" + res);
					JSONUtils.getString(res, "_Return", "");
				}

				@Override
				public void onFailure(Call call, IOException e) {
					CCPayProgressDialogUtils.dismissProgressDialog();
					LogUtils.w("errorMsg:" + e.getMessage());
				}
			});
		} else {
			skipToFailedPage(errCode, errMsg);
		}
	}

	private void skipToSucceedPage(String errMsg) {
		// The message is passed under the "ERROR_MSG" extra, and this screen finishes so back does
		// not return to checkout.
		Intent intent = new Intent(this, CCPaySuccessActivity.class);
		intent.putExtra("ERROR_MSG", errMsg);
		startActivity(intent);
		finish();
	}

	private void skipToFailedPage(int errCode, String errMsg) {
		// Passes the WeChat code and message as "ERROR_CODE" and "ERROR_MSG", then finishes this
		// screen.
		Intent intent = new Intent(this, CCPayFailActivity.class);
		intent.putExtra("ERROR_CODE", errCode);
		intent.putExtra("ERROR_MSG", errMsg);
		startActivity(intent);
		finish();
	}

	/**
	 * 自定义接收器
	 * 
	 */
	private class CCPayActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null && action.length() != 0) {
					if (action.equalsIgnoreCase("com.zalreria.ksrcb.CCPay.BROADCAST_SEND")) {
						String actionEvent = intent.getStringExtra("ACTION_EVENT");
						if ("resultCCPay".equals(actionEvent)) {
							String actionParams = intent.getStringExtra("ACTION_PASS_ARGS");
							disWXPayResult(actionParams);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the receiver registered in onCreate, and releases the WeChat API created for the
		// last WeChat payment.
		super.onDestroy();
		if (actionReceiver != null) {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
			lbm.unregisterReceiver(actionReceiver);
		}
		if (iwxapi != null) {
			iwxapi.detach();
			iwxapi = null;
		}
	}
}
