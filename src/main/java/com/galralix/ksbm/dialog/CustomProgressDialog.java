/*
 * Untitled dialog around the progress_dialog layout that shows a ProgressBar and a percent label.
 * Its Builder fills in the title and message and adds an optional negative button through
 * CustomDialog.bindButton. Callers then drive it with setMax and setProgress.
 */
package com.galralix.ksbm.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galralix.ksbm.R;

/**
 * @desc 水平进度条对话框，进度可在下载线程中更新
 */
public class CustomProgressDialog extends Dialog {
    /**
     * Looked up once, after setContentView; before that call, findViewById would find nothing.
     */
    private final ProgressBar progressBar;
    private final TextView percentView;

    public CustomProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_dialog);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        percentView = (TextView) findViewById(R.id.progress_percent);
    }

    public void setProgressStyle(int style) {
        // Only STYLE_SPINNER turns indeterminate mode on; any other style gives a determinate bar.
        progressBar.setIndeterminate(style == ProgressDialog.STYLE_SPINNER);
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public void setProgress(final int progress) {
        progressBar.setProgress(progress);
        // The label update goes through post, so the text change runs on the view's own thread
        // even when a download thread calls this.
        percentView.post(new Runnable() {
            @Override
            public void run() {
                // Integer percent against the bar's max at run time: progress 37 with max 200
                // gives 3700 / 200 = 18, shown as "18%".
                percentView.setText(progress * 100 / progressBar.getMax() + "%");
            }
        });
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String negativeText;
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

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            // The resource string is resolved at once, with the Builder's context.
            negativeText = context.getString(textId);
            negativeListener = listener;
            return this;
        }

        public CustomProgressDialog create() {
            CustomProgressDialog dialog = new CustomProgressDialog(context);
            ((TextView) dialog.findViewById(R.id.process_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.process_message)).setText(message);
            CustomDialog.bindButton(dialog, R.id.process_negativeBtn, negativeText,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }
    }
}
