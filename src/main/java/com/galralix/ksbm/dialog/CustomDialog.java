/*
 * Title-and-message dialog with up to two buttons, built through Builder. The setters only store
 * texts and listeners, and create inflates custom_dialog and wires each button through bindButton.
 * A button with no text is removed from view. A click calls the button's listener with the dialog
 * and BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
package com.galralix.ksbm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galralix.ksbm.R;

/**
 * @desc 带标题、内容和两个按钮的对话框
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
        // The platform requires window features to be requested before setContentView and throws
        // otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog, so one Builder can produce several dialogs with the same
         * texts.
         */
        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(context);
            ((TextView) dialog.findViewById(R.id.title)).setText(title);
            ((TextView) dialog.findViewById(R.id.message)).setText(message);
            bindButton(dialog, R.id.positiveBtn, positiveText, positiveListener,
                    DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, R.id.negativeBtn, negativeText, negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }
    }

    /**
     * Package-private and static, so CustomProgressDialog can wire its own button the same way.
     */
    static void bindButton(final Dialog dialog, int id, String text,
            final DialogInterface.OnClickListener listener, final int which) {
        Button button = (Button) dialog.findViewById(id);
        // Null text hides the button with GONE, so it takes no space; an empty string still shows
        // a blank button.
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener leaves a visible button that does nothing; the dialog stays open
                // unless the listener dismisses it.
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });
    }
}
