/*
 * Drives the payment SDK from a bare host activity against a local bank server. It follows each
 * screen the SDK starts: cashier, PIN entry, card entry, polling, success and fail pages. It
 * checks the text shown, the result the host's callback receives, and the order state the bank
 * records. setUp points the SDK's service URL at the bank, adds one order with a card, and
 * installs a proxy selector so only local hosts are reached directly. tearDown restores the
 * selector and stops the bank. next consumes each started intent and builds the activity from it,
 * which is how control passes from screen to screen.
 */
package com.zalreria.ksrcb;

import static cn.zalreria.iprotect.KeyboardDriver.open;
import static cn.zalreria.iprotect.KeyboardDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galralix.ksbm.MainLooper;
import com.galralix.ksbm.R;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unionpay.UPPayAssistEx;
import com.zalreria.ksrcb.activity.CCCardPayActivity;
import com.zalreria.ksrcb.activity.CCPayFailActivity;
import com.zalreria.ksrcb.activity.CCPayManageActivity;
import com.zalreria.ksrcb.activity.CCPaySelectedActivity;
import com.zalreria.ksrcb.activity.CCPaySuccessActivity;
import com.zalreria.ksrcb.activity.CCPswVerifyActivity;
import com.zalreria.ksrcb.activity.WXPayEntryActivity;
import com.zalreria.ksrcb.constant.CCBuildConfig;
import com.zalreria.ksrcb.entity.CCPayResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bankserver.BankServer;
import cn.zalreria.iprotect.view.CKeyBoardView;

/** The payment SDK as a host app calls it, on the bank stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * The order every test uses unless it adds its own: four channels, 128.00, paid from a card
     * with a balance of 500.
     */
    private static final String TRADE = "T20261215001";
    private BankServer bank;
    private Activity host;
    /**
     * Receives every result the SDK hands back. It is a synchronized list so adds made off the
     * test thread stay consistent.
     */
    private final List<CCPayResult> results = Collections.synchronizedList(new ArrayList<>());
    private ProxySelector systemProxies;

    @Before
    public void setUp() throws Exception {
        bank = BankServer.start();
        // CCBuildConfig fields are static, so every test sets them again here; appPayMode 0 is the
        // mode tests use unless they switch to processing mode.
        CCBuildConfig.SVC_URL = bank.payUrl();
        CCBuildConfig.appPayMode = 0;
        // UnionPay's pay screen answers "cancel" unless a test sets another answer.
        UPPayAssistEx.setAnswerForTest("cancel");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        bank.addOrder(TRADE, "示例医院", "128.00", "M0001", "2026-12-15 10:00:00.0", "BANK", "ALPA", "WECH", "UNPY");
        bank.addCard(TRADE, "6222000011112222", "6222 **** 2222", "500");
        // Alipay's SDK tries its own gateways: every address but this machine goes to a closed port here
        systemProxies = ProxySelector.getDefault();
        // Local hosts go direct, so the bank is still reached. Every other host is sent through an
        // HTTP proxy on a closed local port, so outside connections fail.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                boolean local = "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost());
                return Collections.singletonList(local ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            // A failed connection needs no retry here; the SDK sees the failure itself.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void tearDown() {
        // The default selector is process-wide, so it must be restored or later tests would lose
        // outside connections.
        ProxySelector.setDefault(systemProxies);
        bank.stop();
    }

    /**
     * Waits up to 10 s and returns the first result only, so a test that expects a second result
     * clears the list first.
     */
    private CCPayResult awaitResult() {
        assertTrue("a pay result", MainLooper.idleUntil(() -> !results.isEmpty(), 10000));
        return results.get(0);
    }

    /**
     * Joins result and code into one string so a failure shows both values at once.
     */
    private static void assertResult(String result, int code, CCPayResult got) {
        assertEquals(result + " " + code, got.getResult() + " " + got.getErrCode());
    }

    /** Waits for the activity that the given one starts next, and starts it. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        assertTrue("starts " + type.getSimpleName(), MainLooper.idleUntil(
                () -> shadowOf(from).peekNextStartedActivity() != null, 10000));
        // Taking the intent, not peeking, lets the next call to next see the screen started after
        // this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private CCPaySelectedActivity cashier(String tradeNo) {
        // The code "03" is passed unchanged in every request, and each result is appended to
        // results.
        CCPay.getInstance(host).reqPaymentAsync(tradeNo, "03", results::add);
        return next(host, CCPaySelectedActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    /** Types a PIN on the secure keyboard and presses its finish key. */
    private static void enterPin(CCPswVerifyActivity pin, String digits) {
        CKeyBoardView keys = open(pin.findViewById(R.id.psw_input_view));
        type(keys, digits + "\n");
    }

    private static void awaitMessage(Activity a, String message) {
        assertTrue(message, MainLooper.idleUntil(() -> message.equals(text(a, R.id.tv_msg)), 10000));
    }

    @Test
    public void orderRequestOpensTheCashier() {
        // An empty trade number fails with code 10 before any request goes out, so the result is
        // already there and is removed without waiting.
        CCPay.getInstance(host).reqPaymentAsync("", "03", results::add);
        assertResult("FAIL", 10, results.remove(0));

        // No server answers this URL, so the request fails with code 12. The bank's URL is
        // restored for the cashier below.
        CCBuildConfig.SVC_URL = "http://127.0.0.1:9/";
        CCPay.getInstance(host).reqPaymentAsync(TRADE, "03", results::add);
        assertResult("FAIL", 12, awaitResult());
        results.clear();
        CCBuildConfig.SVC_URL = bank.payUrl();

        CCPaySelectedActivity cashier = cashier(TRADE);
        assertEquals("支付金额 128.00元", text(cashier, R.id.payment_amount));
        assertEquals("6222 **** 2222", text(cashier, R.id.payment_cardno_tv));
        // The balance of 500 is shown with two decimals. Being at least 128, it hides the
        // low-balance tip.
        assertEquals("可用余额500.00元", text(cashier, R.id.payment_balance));
        assertFalse(shown(cashier, R.id.payment_balance_less));
        assertTrue(shown(cashier, R.id.alipay_layout) && shown(cashier, R.id.wechat_layout) && shown(cashier, R.id.unionpay_layout));
        assertFalse("details collapsed", shown(cashier, R.id.tv_merchant));
        // Details start collapsed, and the arrow expands them. The order time is shown without the
        // bank's trailing ".0".
        cashier.findViewById(R.id.payment_arrow).performClick();
        assertTrue(shown(cashier, R.id.tv_merchant));
        assertEquals("示例医院", text(cashier, R.id.tv_merchant));
        assertEquals("2026-12-15 10:00:00", text(cashier, R.id.tv_ordertime));

        // Backing out of the cashier answers CANCEL with code 1.
        cashier.findViewById(R.id.tabbar_back).performClick();
        assertResult("CANCEL", 1, awaitResult());
    }

    @Test
    public void cashierRules() {
        results.clear();
        // The cashier still opens for an unknown order, and the callback then gets FAIL with code
        // 10.
        cashier("unknown-order");
        assertResult("FAIL", 10, awaitResult());

        // A balance of 50 is below the amount of 128, and only the card and WeChat channels are
        // allowed.
        bank.addOrder("low", "示例医院", "128.00", "M2", "2026-12-15 10:00:00", "BANK", "WECH");
        bank.addCard("low", "6222000011113333", "6222 **** 3333", "50");
        CCPaySelectedActivity cashier = cashier("low");
        assertTrue("the low-balance tip", shown(cashier, R.id.payment_balance_less));
        assertFalse(cashier.findViewById(R.id.payment_btn).isClickable());
        assertTrue(shown(cashier, R.id.wechat_layout));
        // Picking WeChat enables the pay button; switching back to the card, whose balance is too
        // low, disables it again.
        cashier.findViewById(R.id.payment_wechat_check).performClick();
        assertTrue("the wallet can pay", cashier.findViewById(R.id.payment_btn).isClickable());
        cashier.findViewById(R.id.payment_card_check).performClick();
        assertFalse(cashier.findViewById(R.id.payment_btn).isClickable());
        assertFalse(shown(cashier, R.id.alipay_layout) || shown(cashier, R.id.unionpay_layout));

        // A single channel hides the channel list, and with no card added the card row is hidden
        // too.
        bank.addOrder("bank-only", "示例医院", "1.00", "M3", "2026-12-15 10:00:00", "BANK");
        cashier = cashier("bank-only");
        assertFalse("one channel: no channel rows", shown(cashier, R.id.payment_list));
        assertFalse("no card: no card row", shown(cashier, R.id.payment_card));
    }

    @Test
    public void cardPayWithPinIsRefusedUnpaid() {
        CCPaySelectedActivity cashier = cashier(TRADE);
        cashier.findViewById(R.id.payment_btn).performClick();
        CCPswVerifyActivity pin = next(cashier, CCPswVerifyActivity.class);
        assertEquals("128.00", text(pin, R.id.psw_amount));

        // Three digits are refused locally with a request for six. Six digits reach the bank,
        // which refuses them; the message turns red, the PIN field is rebuilt, and the order is
        // left in state "F".
        enterPin(pin, "123");
        awaitMessage(pin, "请输入六位取款密码");

        View field = pin.findViewById(R.id.psw_input_view);
        enterPin(pin, "123456");
        awaitMessage(pin, "支付失败：银行拒绝交易");
        TextView msg = pin.findViewById(R.id.tv_msg);
        assertEquals(Color.parseColor("#FF0000"), msg.getCurrentTextColor());
        assertNotSame("the PIN field is rebuilt", field, pin.findViewById(R.id.psw_input_view));
        assertEquals("F", bank.state(TRADE));
    }

    @Test
    public void processingModePollsAndEndsOnTheFailPage() {
        // Processing mode together with the bank's processing answer sends the PIN screen to the
        // polling page. The polling ends on the fail page, whose button answers FAIL with code 2.
        CCBuildConfig.appPayMode = 1;
        bank.setAcceptForProcessing(true);
        CCPaySelectedActivity cashier = cashier(TRADE);
        cashier.findViewById(R.id.payment_btn).performClick();
        CCPswVerifyActivity pin = next(cashier, CCPswVerifyActivity.class);
        enterPin(pin, "123456");
        CCPayManageActivity polling = next(pin, CCPayManageActivity.class);
        assertEquals("128.00元", text(polling, R.id.order_amount));
        CCPayFailActivity fail = next(polling, CCPayFailActivity.class);
        fail.findViewById(R.id.btn_submit).performClick();
        assertResult("FAIL", 2, awaitResult());
    }

    @Test
    public void manualCardEntryWithSmsCode() {
        CCPaySelectedActivity cashier = cashier(TRADE);
        // The card row opens a picker whose first option is manual entry; submitting it starts the
        // card form.
        cashier.findViewById(R.id.payment_card).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(0, ((NumberPicker) picker.findViewById(R.id.options1)).getValue()); // 手动输入
        picker.findViewById(R.id.btnSubmit).performClick();
        CCCardPayActivity card = next(cashier, CCCardPayActivity.class);

        card.findViewById(R.id.btn_submit).performClick();
        // Lets queued main-looper work run once so the validation toast is recorded before it is
        // read.
        MainLooper.idleUntil(() -> true, 0);
        assertEquals("卡号不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) card.findViewById(R.id.ed_card_no)).setText("6222000099998888");
        card.findViewById(R.id.tv_get_code).performClick();
        MainLooper.idleUntil(() -> true, 0);
        assertEquals("电话不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) card.findViewById(R.id.ed_phone_no)).setText("13800001234");
        card.findViewById(R.id.tv_get_code).performClick();
        // After the code is requested, the button's text becomes a countdown ending in "s".
        assertTrue("the SMS countdown", MainLooper.idleUntil(() -> text(card, R.id.tv_get_code).endsWith("s"), 10000));
        ((EditText) card.findViewById(R.id.ed_verify_code)).setText(bank.smsCode("13800001234"));
        card.findViewById(R.id.btn_submit).performClick();
        CCPswVerifyActivity pin = next(card, CCPswVerifyActivity.class);
        enterPin(pin, "654321");
        awaitMessage(pin, "支付失败：银行拒绝交易");
    }

    /**
     * The channel must be checked before pay is pressed, because the button pays with whichever
     * channel is checked.
     */
    private void choose(CCPaySelectedActivity cashier, int checkId) {
        cashier.findViewById(checkId).performClick();
        cashier.findViewById(R.id.payment_btn).performClick();
    }

    @Test
    public void alipayWechatAndUnionPayAnswerUnpaid() {
        CCPaySelectedActivity cashier = cashier(TRADE);
        // Moving the clock on 5 s gets past Alipay's double-submit guard. The Alipay attempt then
        // ends as FAIL with code 4000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); // Alipay's guard against double submits
        choose(cashier, R.id.payment_alipay_check);
        CCPayResult alipay = awaitResult();
        assertEquals("FAIL", alipay.getResult());
        assertEquals(4000, (int) alipay.getErrCode());

        results.clear();
        cashier = cashier(TRADE);
        choose(cashier, R.id.payment_wechat_check);
        // The entry activity is only built after the SDK has cached its WeChat app id, so the
        // response is delivered to a started payment. An errCode of -2 answers CANCEL with code 1.
        assertTrue(MainLooper.idleUntil(() -> "wx0000000000000000".equals(CCCache.getInstance().wxAppId), 10000));
        WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
        PayResp cancelled = new PayResp();
        cancelled.errCode = -2;
        wx.onResp(cancelled);
        assertResult("CANCEL", 1, awaitResult());

        results.clear();
        // A "fail" answer gives FAIL with code 13. A "cancel" answer makes the SDK close the order
        // at the bank, leaving it in state "C".
        payByUnionPay("fail");
        assertResult("FAIL", 13, awaitResult());
        payByUnionPay("cancel");
        assertTrue("cancel closes the order", MainLooper.idleUntil(() -> "C".equals(bank.state(TRADE)), 10000));
    }

    /** UnionPay chosen on the cashier; the host runs its pay screen and hands the answer back. */
    private void payByUnionPay(String answer) {
        UPPayAssistEx.setAnswerForTest(answer);
        CCPaySelectedActivity cashier = cashier(TRADE);
        choose(cashier, R.id.payment_union_check);
        String payScreenName = com.unionpay.uppay.PayActivity.class.getName();
        // The pay screen appears both among activities started for a result and among started
        // activities; the wait lasts until both lists hold it.
        assertTrue(MainLooper.idleUntil(() -> shadowOf(cashier).peekNextStartedActivityForResult() != null
                && shadowOf(cashier).peekNextStartedActivity() != null
                && payScreenName.equals(shadowOf(cashier).peekNextStartedActivity().getComponent().getClassName()), 10000));
        // The intent is taken from the for-result list so the pay screen is built from the request
        // the cashier sent, and its result is fed back to the cashier as that request's answer.
        Intent request = shadowOf(cashier).getNextStartedActivityForResult().intent;
        shadowOf(cashier).getNextStartedActivity(); // the same start, off the list of started screens
        Activity payScreen = Robolectric.buildActivity(com.unionpay.uppay.PayActivity.class, request).setup().get();
        shadowOf(cashier).receiveResult(request, shadowOf(payScreen).getResultCode(), shadowOf(payScreen).getResultIntent());
    }

    @Test
    public void paidOrderEndsOnTheSuccessPage() {
        // The bank reports the order as paid, so the PIN leads to the success page, whose button
        // answers SUCCESS with code 0 and leaves the order in state "S".
        bank.setPaidForTest(TRADE);
        CCPaySelectedActivity cashier = cashier(TRADE);
        cashier.findViewById(R.id.payment_btn).performClick();
        CCPswVerifyActivity pin = next(cashier, CCPswVerifyActivity.class);
        enterPin(pin, "123456");
        CCPaySuccessActivity success = next(pin, CCPaySuccessActivity.class);
        success.findViewById(R.id.btn_success).performClick();
        assertResult("SUCCESS", 0, awaitResult());
        assertEquals("S", bank.state(TRADE));
    }
}
