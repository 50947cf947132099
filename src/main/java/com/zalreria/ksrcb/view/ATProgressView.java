/*
 * Draws a ring whose arc shrinks from full to empty as a countdown runs, with the remaining
 * seconds in the middle. setCountdownTime sets the total. startCountdown resets remaining and
 * posts a one-second tick to a main-thread handler; each tick decrements, redraws and reschedules
 * itself until the count runs out. onDetachedFromWindow drops any pending tick.
 */
package com.zalreria.ksrcb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * 倒计时圆环：每秒走一格，显示剩余秒数；到 0 时在 UI 线程调用一次结束监听
 */
public class ATProgressView extends View {

    public interface OnCountDownFinishListener {
        void countDownFinished();
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int countdownTime;
    /**
     * Seconds left; onDraw turns it into the arc, so 3 left out of 5 gives 360 * 3 / 5 = 216
     * degrees.
     */
    private int remaining;

    public ATProgressView(Context context) {
        super(context);
        init();
    }

    public ATProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(8);
        ringPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(40);
    }

    /** 总秒数 */
    public void setCountdownTime(int seconds) {
        countdownTime = seconds;
        remaining = seconds;
    }

    public void startCountdown(final OnCountDownFinishListener listener) {
        remaining = countdownTime;
        // Clears any earlier countdown's pending tick, so a restart never runs two chains at once.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                remaining--;
                invalidate();
                // With countdownTime 0, the first tick sets remaining to -1 and goes straight to
                // the listener, one second after the start.
                if (remaining > 0) {
                    handler.postDelayed(this, 1000);
                } else if (listener != null) {
                    listener.countDownFinished();
                }
            }
        }, 1000);
        // Redraws at once so the full ring and the starting number show before the first tick.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is inset by 4 on each side, half the stroke width of 8, so the stroke is not
        // clipped at the view's edge.
        float size = Math.min(getWidth(), getHeight()) - 8;
        RectF ring = new RectF(4, 4, 4 + size, 4 + size);
        float sweep = countdownTime == 0 ? 0 : 360f * remaining / countdownTime;
        canvas.drawArc(ring, -90, sweep, false, ringPaint);
        // y is the text baseline, so the label is drawn slightly below the ring's centre point.
        canvas.drawText(remaining + "s", ring.centerX(), ring.centerY() + 14, textPaint);
    }
}
