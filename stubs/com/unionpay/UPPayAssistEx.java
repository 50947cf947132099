/*
 * Stand-in for the UnionPay control (a billing service, not served): it opens its pay screen for
 * the order, which answers the app through onActivityResult with "pay_result". It answers unpaid
 * ("cancel" by default, or "fail"); only a test's own call may make it answer "success".
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {
    /** The request code the app's onActivityResult gets. */
    public static final int REQUEST_CODE = 10;

    private static String answer = "cancel";

    /** For tests only: what the pay screen answers next ("cancel", "fail" or "success"). */
    public static void setAnswerForTest(String payResult) {
        answer = payResult;
    }

    /** What the pay screen answers. */
    public static String answer() {
        return answer;
    }

    public static int startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("tn", orderInfo);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
        return 0;
    }
}
