/*
 * Keeps at most one progress dialog in a static field. Showing first dismisses any previous
 * dialog. Dismissal clears the field at once but posts the actual dismiss to the main looper.
 */
package com.zalreria.ksrcb.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalreria.ksrcb.login.view.CCCustomProgressView;

/**
 * 全局唯一的模态"处理中"对话框；关闭可以在任何线程调用，没有对话框时什么也不做
 */
public class CCPayProgressDialogUtils {
    private static CCCustomProgressView progressView;

    public static void showProgressDialog(Context context, String msg) {
        dismissProgressDialog();
        progressView = new CCCustomProgressView(context, msg);
        progressView.show();
    }

    public static void dismissProgressDialog() {
        final CCCustomProgressView view = progressView;
        // The field is cleared before the post, so a show that follows immediately stores its new
        // dialog, and the pending dismiss closes only the old one.
        progressView = null;
        if (view != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (view.isShowing()) {
                        view.dismiss();
                    }
                }
            });
        }
    }
}
