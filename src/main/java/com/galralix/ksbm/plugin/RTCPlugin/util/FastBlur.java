/*
 * Blurs a copied ARGB pixel array by running a horizontal and then a vertical moving average,
 * three times over. doBlur owns the two int arrays and swaps them between directions. boxBlur
 * handles one direction with a running sum, and clamp repeats edge pixels beyond the border.
 */
package com.galralix.ksbm.plugin.RTCPlugin.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 背景虚化：三遍盒式模糊（接近高斯模糊），返回新的位图，原图不变
 */
public class FastBlur {

    public static Bitmap doBlur(Context context, Bitmap source, int radius) {
        Bitmap blurred = source.copy(Bitmap.Config.ARGB_8888, true);
        int w = blurred.getWidth();
        int h = blurred.getHeight();
        // Each pass uses a third of the requested radius, at least 1 and at most the larger side:
        // radius 12 gives r = 4 and a 9-pixel window, and radius 2 gives r = 1.
        int r = Math.max(1, Math.min(radius / 3, Math.max(w, h)));
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        blurred.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            // The horizontal pass writes into buffer and the vertical pass writes back into
            // pixels, so each round ends with its result in pixels.
            boxBlur(pixels, buffer, w, h, r, 1, w);   // 横向
            boxBlur(buffer, pixels, h, w, r, w, 1);   // 纵向
        }
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        return blurred;
    }

    /**
     * 沿一个方向做半径为 r 的平均：line 条线，每条 length 个像素，
     * step 为线内相邻像素的间隔，lineStep 为相邻两条线的间隔
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int r, int step, int lineStep) {
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, red = 0, green = 0, blue = 0;
            // Primes the sum with the window around index 0; positions before the start repeat the
            // first pixel.
            for (int i = -r; i <= r; i++) {
                int p = in[base + clamp(i, length) * step];
                // The unsigned shift keeps alpha in 0–255 instead of sign-extending it.
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Each sum is divided by the window with truncation; a channel sum is at most 255
                // × window, well within int.
                out[base + i * step] = (a / window) << 24 | (red / window) << 16 | (green / window) << 8 | (blue / window);
                // Slides the window one step: the pixel at i + r + 1 enters and the one at i - r
                // leaves, both clamped to the line.
                int add = in[base + clamp(i + r + 1, length) * step];
                int sub = in[base + clamp(i - r, length) * step];
                a += (add >>> 24) - (sub >>> 24);
                red += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                green += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                blue += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : i >= length ? length - 1 : i;
    }
}
