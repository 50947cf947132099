/*
 * Replaces the edit text's own drawing with six equal boxes across the width, plus a dot in each
 * box up to the current text length. The characters themselves are never drawn, because
 * super.onDraw is not called.
 */
package com.zalreria.ksrcb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import cn.zalreria.iprotect.view.CEditTextView;

/**
 * 六位取款密码输入框：每位一个方框，已输入的位画一个圆点
 */
public class CCPasswordInputView extends CEditTextView {
    private static final int DIGITS = 6;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CCPasswordInputView(Context context) {
        super(context);
        init();
    }

    public CCPasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(Color.GRAY);
        dotPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each box is one sixth of the width; for example, 300 px gives 50 px boxes at 0-50,
        // 50-100 and so on, each inset by 1 px.
        float box = (float) getWidth() / DIGITS;
        float height = getHeight();
        for (int i = 0; i < DIGITS; i++) {
            canvas.drawRect(i * box + 1, 1, (i + 1) * box - 1, height - 1, borderPaint);
            // length() counts the typed characters, so three characters fill the first three
            // boxes; more than six still shows only six dots.
            if (i < length()) {
                // The dot radius is a sixth of the smaller of box width and height; for example,
                // 50 by 60 gives about 8.3.
                canvas.drawCircle(i * box + box / 2, height / 2, Math.min(box, height) / 6, dotPaint);
            }
        }
    }
}
