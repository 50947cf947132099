/*
 * ImageView that draws its bitmap as a circle on the shorter side, scaled to cover the circle and
 * centred. A non-bitmap drawable, or a view with a zero dimension, falls back to normal ImageView
 * drawing.
 */
package com.galralix.ksbm.plugin.RTCPlugin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：把位图缩放铺满后画成圆
 */
public class XCRoundImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    public XCRoundImageView(Context context) {
        super(context);
    }

    public XCRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XCRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        float size = Math.min(getWidth(), getHeight());
        // Scaling the bitmap's shorter side to the diameter covers the circle fully; a 200×200
        // view with a 400×300 bitmap gets scale 2/3, giving a 266.7×200 image.
        float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());
        // CLAMP repeats edge pixels wherever drawing reaches past the scaled image.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        matrix.setScale(scale, scale);
        // Centres the scaled image: in the example, x shifts by (200 − 266.7) / 2 = −33.3 and y by
        // 0, cropping equal strips from both sides.
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // The paint and matrix are reused between draws; only the shader is new each time.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2, paint);
    }
}
