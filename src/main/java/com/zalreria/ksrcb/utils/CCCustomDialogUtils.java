/*
 * Shows a non-cancelable alert with a fixed title, the given message and one button whose label
 * comes from the "confirm" string resource.
 */
package com.zalreria.ksrcb.utils;

import android.content.Context;
import android.view.View;

import com.zalreria.ksrcb.view.CCPayCustomIOSAlertDialog;

public class CCCustomDialogUtils {

    public static void showDialogView(Context context, String msg) {
        new CCPayCustomIOSAlertDialog(context).builder()
                .setTitle("温馨提示")
                .setMsg(msg)
                .setPositiveButton(context.getString(MResource.getIdByName(context, "string", "confirm")),
                        new View.OnClickListener() {
                            // The listener is empty, so pressing the button runs no code beyond
                            // what the dialog does itself.
                            @Override
                            public void onClick(View v) {
                            }
                        })
                .setCancelable(false)
                .show();

    }
}
