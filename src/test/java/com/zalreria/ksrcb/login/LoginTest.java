/*
 * Drives the login SDK's LoginActivity and RegisterActivity through Robolectric against a fresh
 * BankServer for each test, reading outcomes from alert messages and the SDK's callbacks.
 * Passwords are typed through the iprotect KeyboardDriver, while plain fields get their text set
 * directly. loginScreen and registerScreen catch the intent the SDK starts and build that activity
 * themselves. Every callback lands in results. Tests call ShadowAlertDialog.reset between steps,
 * so alert() waits for a new dialog instead of matching an earlier one with the same text.
 */
package com.zalreria.ksrcb.login;

import static cn.zalreria.iprotect.KeyboardDriver.open;
import static cn.zalreria.iprotect.KeyboardDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galralix.ksbm.MainLooper;
import com.galralix.ksbm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xutils.http.cookie.DbCookieStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bankserver.BankServer;
import cn.zalreria.iprotect.plugin.CEditText;

/** The login SDK as a host app calls it, on the bank login stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String PHONE = "13800001234";
    private BankServer bank;
    private Activity host;
    /**
     * Every CCResult the SDK hands back, in arrival order. Tests read index 0 as the first
     * callback.
     */
    private final List<CCResult> results = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        bank = BankServer.start();
        CCConstants.SVC_URL = bank.loginUrl();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        org.xutils.x.Ext.init(host.getApplication()); // as RegisterActivity does, before the cookie store is used
        // BankServer sets a JSESSIONID cookie on each SMS request. Clearing the store keeps a
        // session from an earlier test out of this one.
        DbCookieStore.INSTANCE.removeAll();
    }

    @After
    public void tearDown() {
        // Each test starts a server on a new port, so stopping it here keeps servers from piling
        // up across tests.
        bank.stop();
    }

    private LoginActivity loginScreen() {
        // Every callback from this screen, success or cancel, is appended to results.
        CCLoginForKSRCB.startLoginView(host, "03", results::add);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void typePassword(CEditText field, String password) {
        type(open(field), password + "\n");
        MainLooper.idleUntil(() -> true, 0);
    }

    /** The message of the alert the screen shows next. */
    private static String alert(String expected) {
        // Waits until the latest dialog shows the expected text, so alerts with other messages are
        // passed over. On timeout it returns whatever the latest dialog says, or null if there is
        // none, and the caller's assertEquals reports the mismatch.
        MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expected.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private RegisterActivity registerScreen() {
        LoginActivity login = loginScreen();
        // The right-hand tab button on the login screen is what opens registration.
        login.findViewById(R.id.tabbar_right).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private void register(RegisterActivity screen, String phone, String password, String again) {
        ((EditText) screen.findViewById(R.id.register_mobile_et)).setText(phone);
        screen.findViewById(R.id.get_code_btn).performClick();
        // The SDK reports the code as sent only after the server answers, so once this returns,
        // bank.smsCode below has the code the server generated.
        assertEquals("获取验证码成功", alert("获取验证码成功"));
        // Cleared so the next alert() call waits for the register outcome and not this dialog.
        ShadowAlertDialog.reset();
        typePassword(screen.findViewById(R.id.register_password_et1), password);
        typePassword(screen.findViewById(R.id.register_password_et2), again);
        ((EditText) screen.findViewById(R.id.register_sms_code)).setText(bank.smsCode(phone));
        screen.findViewById(R.id.register_btn).performClick();
    }

    @Test
    public void registerWithSmsCode() {
        RegisterActivity screen = registerScreen();
        // The register button stays off until the form has input.
        assertFalse(screen.findViewById(R.id.register_btn).isEnabled());
        register(screen, PHONE, "abc123", "abc124");
        // BankServer's register service never compares passwords, so this message comes from the
        // screen's own check.
        assertEquals("两处密码不一致", alert("两处密码不一致"));
        // The get-code click started a countdown, whose label ends in "s".
        assertTrue("the code button counts down", ((TextView) screen.findViewById(R.id.get_code_btn)).getText().toString().endsWith("s"));

        ShadowAlertDialog.reset();
        // Each round opens a new screen, so no field or countdown state carries over.
        screen = registerScreen();
        register(screen, PHONE, "abc123", "abc123");
        assertEquals("注册成功", alert("注册成功"));
        assertTrue(bank.isRegistered(PHONE));

        ShadowAlertDialog.reset();
        screen = registerScreen();
        register(screen, PHONE, "abc123", "abc123");
        // The phone is already kept by the server, whose AU0001 refusal message the screen shows.
        assertEquals("该手机号已注册，请直接登录", alert("该手机号已注册，请直接登录"));
    }

    @Test
    public void loginWithARegisteredPhone() {
        LoginActivity screen = loginScreen();
        assertFalse("disabled until both fields have text", screen.findViewById(R.id.login_btn).isEnabled());
        ((EditText) screen.findViewById(R.id.login_mobile_et)).setText("13900009999");
        typePassword(screen.findViewById(R.id.login_password_et), "abc123");
        assertTrue(screen.findViewById(R.id.login_btn).isEnabled());
        screen.findViewById(R.id.login_btn).performClick();
        assertEquals("用户名或密码错误", alert("用户名或密码错误"));
        // A refusal ends in an alert only; the SDK makes no callback.
        assertTrue("an unknown phone gets no callback", results.isEmpty());

        ShadowAlertDialog.reset();
        RegisterActivity register = registerScreen();
        register(register, PHONE, "abc123", "abc123");
        alert("注册成功");
        screen = loginScreen();
        ((EditText) screen.findViewById(R.id.login_mobile_et)).setText(PHONE);
        typePassword(screen.findViewById(R.id.login_password_et), "abc123");
        screen.findViewById(R.id.login_btn).performClick();
        assertTrue(MainLooper.idleUntil(() -> !results.isEmpty(), 10000));
        assertEquals("SUCCESS", results.get(0).getResult());
        // On success the SDK passes the server's RanCode back in errMsg, which is compared with
        // the one the server kept for this phone.
        assertEquals(bank.ranCode(PHONE), results.get(0).getErrMsg());

        screen = loginScreen();
        // After a success the next login screen is filled with the stored phone masked:
        // 13800001234 keeps its first three and last four digits, giving 138****1234.
        assertEquals("the phone, masked", "138****1234", ((EditText) screen.findViewById(R.id.login_mobile_et)).getText().toString());
        ShadowAlertDialog.reset();
        ((EditText) screen.findViewById(R.id.login_mobile_et)).setText("13900009999"); // another account
        typePassword(screen.findViewById(R.id.login_password_et), "abc123");
        screen.findViewById(R.id.login_btn).performClick();
        // The refusal proves the typed, unregistered number was sent, not the stored 13800001234,
        // which would have logged in.
        assertEquals("the typed phone is sent", "用户名或密码错误", alert("用户名或密码错误"));
    }

    @Test
    public void inputChecksAndCancel() {
        // Each row is a phone, a password and the alert expected. In order: empty phone, 7 digits,
        // a 3-character password, and digits only.
        String[][] cases = {{"", "abc123", "电话不能为空"}, {"1380000", "abc123", "请确认电话位数为11位"},
                {PHONE, "ab1", "请确认密码位数为6-20位"}, {PHONE, "123456", "请确认你的密码是字母和数字组合"}};
        for (String[] c : cases) {
            ShadowAlertDialog.reset();
            // Cleared each round, so nothing saved under CCLoginId pre-fills the next screen's
            // phone field.
            host.getSharedPreferences("CCLoginId", 0).edit().clear().commit();
            LoginActivity screen = loginScreen();
            ((EditText) screen.findViewById(R.id.login_mobile_et)).setText(c[0].isEmpty() ? " " : c[0]);
            typePassword(screen.findViewById(R.id.login_password_et), c[1]);
            screen.findViewById(R.id.login_btn).performClick();
            assertEquals(c[2], alert(c[2]));
        }
        // None of the rejected inputs produced a callback.
        assertTrue(results.isEmpty());

        LoginActivity screen = loginScreen();
        screen.findViewById(R.id.tabbar_back).performClick();
        // Going back from the login screen reports CANCEL with error code 1 through the same
        // callback.
        assertEquals(1, (int) results.get(0).getErrCode());
        assertEquals("CANCEL", results.get(0).getResult());
    }
}
