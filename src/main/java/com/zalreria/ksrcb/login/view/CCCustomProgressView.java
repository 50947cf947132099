/*
 * Shows a modal dialog with no title bar, centered, half the screen width and half transparent,
 * holding a progress layout and an optional prompt text. The theme, the layout and the prompt view
 * are all looked up by name through MResource at run time.
 */
package com.zalreria.ksrcb.login.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalreria.ksrcb.utils.MResource;

public class CCCustomProgressView extends Dialog {
    private Context ctx;
    private TextView prompt;
    private String msg;

    /**
     * The message is only stored here and is applied in onCreate, because the prompt view does not
     * exist until the layout is set.
     */
    public CCCustomProgressView(Context context_, String msg_) {
        super(context_,
                MResource.getIdByName(context_, "style", "Theme_Dialog"));
        ctx = context_;
        msg = msg_;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(MResource.getIdByName(ctx, "layout", "dialog_progress"));
        WindowManager windowManager = (WindowManager) ctx
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) (display.getWidth() * 0.5); // 宽度为屏幕宽度的一半
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        // Neither a back press nor a touch outside closes the dialog, so the caller must dismiss
        // it.
        setCancelable(false);
        
        prompt = (TextView) findViewById(MResource.getIdByName(ctx, "id", "prompt"));
        // A null or empty message sets the prompt to GONE, which removes it from the layout
        // instead of leaving a blank line.
        if(msg == null || msg.length() == 0) {
        	prompt.setVisibility(View.GONE);
        } else {
        	prompt.setText(msg);
        	prompt.setVisibility(View.VISIBLE);
        }
    }
}
