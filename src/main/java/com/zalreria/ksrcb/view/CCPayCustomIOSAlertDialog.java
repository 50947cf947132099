/*
 * Builds the dialog from a style, a layout and view ids found by name, then lets callers chain
 * text and button setters before show. builder must be called first, because every setter uses the
 * views it finds. The negative button and its divider start hidden, and show reveals them only if
 * setNegativeButton was called; without it, the dialog has a single positive button.
 */
package com.zalreria.ksrcb.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalreria.ksrcb.utils.MResource;

/**
 * 仿 iOS 的提示框：标题、内容和一到两个按钮；按钮先关闭对话框再执行它的监听
 */
public class CCPayCustomIOSAlertDialog {
    private final Context context;
    private Dialog dialog;
    private TextView txtTitle;
    private TextView txtMsg;
    private Button btnNeg;
    private Button btnPos;
    private View divider;
    /**
     * Set by setNegativeButton and read only in show, so the visibility change waits until the
     * dialog is displayed.
     */
    private boolean showNeg;

    public CCPayCustomIOSAlertDialog(Context context) {
        this.context = context;
    }

    public CCPayCustomIOSAlertDialog builder() {
        dialog = new Dialog(context, MResource.getIdByName(context, "style", "Theme_Dialog"));
        dialog.setContentView(MResource.getIdByName(context, "layout", "alert_dialog_ios"));
        txtTitle = (TextView) dialog.findViewById(MResource.getIdByName(context, "id", "txt_title"));
        txtMsg = (TextView) dialog.findViewById(MResource.getIdByName(context, "id", "txt_msg"));
        btnNeg = (Button) dialog.findViewById(MResource.getIdByName(context, "id", "btn_neg"));
        btnPos = (Button) dialog.findViewById(MResource.getIdByName(context, "id", "btn_pos"));
        divider = dialog.findViewById(MResource.getIdByName(context, "id", "img_line"));
        btnNeg.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        return this;
    }

    public CCPayCustomIOSAlertDialog setTitle(String title) {
        txtTitle.setText(title);
        return this;
    }

    public CCPayCustomIOSAlertDialog setMsg(String msg) {
        txtMsg.setText(msg);
        // A null or empty message hides the text view, so the dialog shows only the title and
        // buttons.
        txtMsg.setVisibility(msg == null || msg.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    public CCPayCustomIOSAlertDialog setCancelable(boolean cancelable) {
        // false stops the back key and outside touches from closing the dialog, leaving the
        // buttons as the only way out.
        dialog.setCancelable(cancelable);
        return this;
    }

    public CCPayCustomIOSAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        bind(btnPos, text, listener);
        return this;
    }

    public CCPayCustomIOSAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        showNeg = true;
        bind(btnNeg, text, listener);
        return this;
    }

    /**
     * Each call replaces the button's previous text and listener, so setting a button twice keeps
     * only the last pair.
     */
    private void bind(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the caller's listener runs, and a null listener
                // just closes it.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    /**
     * Can be called again on the same instance; it reuses the same Dialog and button bindings.
     */
    public void show() {
        if (showNeg) {
            btnNeg.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
        dialog.show();
    }
}
