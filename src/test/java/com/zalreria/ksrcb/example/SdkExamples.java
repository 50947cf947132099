/*
 * Runs each SDK's public entry point from a minimal host activity against a local BankServer, then
 * shows and leaves the screen the SDK opens, printing that screen's texts and the host callback's
 * result. The pay test first adds an order and a card to the server and points
 * CCBuildConfig.SVC_URL at it. The login test points CCConstants.SVC_URL at it instead. Both tests
 * then hand the host to showAndGoBack. The server is stopped in a finally block, so its port is
 * freed even when a step throws.
 */
package com.zalreria.ksrcb.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galralix.ksbm.MainLooper;
import com.zalreria.ksrcb.CCPay;
import com.zalreria.ksrcb.constant.CCBuildConfig;
import com.zalreria.ksrcb.login.CCConstants;
import com.zalreria.ksrcb.login.CCLoginForKSRCB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import bankserver.BankServer;

/**
 * The README's examples of the two SDKs: a host activity makes the public call, with the bank
 * stand-in running; the run prints the SDK's first screen, goes back, and prints the result.
 * mvn -B -q test -Dtest='SdkExamples#pay' -Dsurefire.failIfNoSpecifiedTests=false
 * mvn -B -q test -Dtest='SdkExamples#login' -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExamples {

    /** A host app's screen that asks the payment SDK to pay an order. */
    public static class PayHost extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The request is made in onCreate, so it fires during the test's setup() call. The
            // tradeNo comes from the intent extra that the pay test puts on the host's intent. The
            // callback prints result, code and message on one line, and that line is the run's
            // output.
            CCPay.getInstance(this).reqPaymentAsync(getIntent().getStringExtra("tradeNo"), "03", result ->
                    System.out.println("pay result:  " + result.getResult() + " " + result.getErrCode() + " " + result.getErrMsg()));
        }
    }

    /** A host app's screen that asks the login SDK to sign in. */
    public static class LoginHost extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Same pattern as PayHost, but with no extras. The callback's line is printed after
            // showAndGoBack presses back on the SDK's screen.
            CCLoginForKSRCB.startLoginView(this, "03", result ->
                    System.out.println("login result: " + result.getResult() + " " + result.getErrCode() + " " + result.getErrMsg()));
        }
    }

    /** Waits for the screen the host opens, shows it, and presses its back button. */
    private static void showAndGoBack(Activity host) {
        // The SDK's screen can start only after the main looper has done queued work, so the
        // looper is idled until the host has a started activity, with 10000 as the limit.
        // peekNextStartedActivity leaves the intent in place, and getNextStartedActivity on the
        // next line consumes it.
        MainLooper.idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null, 10000);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Robolectric records started activities but does not launch them, so the class named in
        // the intent is built and driven through setup() here. The same intent is passed in, so
        // the screen sees the host's extras.
        Activity screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        // Lets the screen's pending main-thread work run before its texts are read.
        MainLooper.run(500);
        System.out.println("screen:      " + screen.getClass().getSimpleName() + " "
                + com.galralix.ksbm.start.AppStart.texts(screen.getWindow().getDecorView(), new ArrayList<>()));
        // The back button's id is found by name at run time, so the screen's own resources are
        // used rather than a constant compiled into this class.
        screen.findViewById(screen.getResources().getIdentifier("tabbar_back", "id", screen.getPackageName())).performClick();
        // Gives the click's effects time to reach the host callback, so its result line prints
        // before the test returns.
        MainLooper.run(200);
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Needs an explicit component on the intent. A class that is not an Activity makes
            // asSubclass throw ClassCastException.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // Wrapped in an unchecked exception, so callers such as showAndGoBack need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void pay() throws Exception {
        BankServer bank = BankServer.start();
        try {
            // Order T001 offers four channels, and the next line gives its payer one card with a
            // balance of 500. These values only shape the cashier screen that gets printed.
            bank.addOrder("T001", "示例医院", "128.00", "M0001", "2026-12-15 10:00:00", "BANK", "ALPA", "WECH", "UNPY");
            bank.addCard("T001", "6222000011112222", "6222 **** 2222", "500");
            // Set before the host is built, so the request made in PayHost.onCreate goes to this
            // server's port.
            CCBuildConfig.SVC_URL = bank.payUrl();
            showAndGoBack(Robolectric.buildActivity(PayHost.class, new Intent().putExtra("tradeNo", "T001")).setup().get());
        } finally {
            bank.stop();
        }
    }

    @Test
    public void login() throws Exception {
        BankServer bank = BankServer.start();
        try {
            CCConstants.SVC_URL = bank.loginUrl();
            showAndGoBack(Robolectric.buildActivity(LoginHost.class).setup().get());
        } finally {
            bank.stop();
        }
    }
}
