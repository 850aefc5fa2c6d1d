/*
 * Blurs a bitmap with a box average run first along rows and then along columns, approximating a
 * square box in two cheaper passes.
 */
package com.dratazo.shanwoxing.common.system;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 模糊图片 (横竖两遍盒式模糊)
 */
public class BlurUtil {

    //返回 bitmap 以半径 radius(px) 模糊后的新图片
    public static Bitmap blur(Context context, Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] temp = new int[pixels.length];
        // First pass walks rows (pixels 1 apart, rows width apart) into temp; the second walks
        // columns of temp back into pixels.
        boxBlur(pixels, temp, width, height, radius, 1, width);
        boxBlur(temp, pixels, height, width, radius, width, 1);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    // 沿一个方向: 每条线 length 个像素(间隔 step), 共 lines 条(间隔 lineStep)
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the edges: radius 2 averages 3 pixels at the first
                // position and 5 in the middle.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = in[start + k * step];
                    // The unsigned shift keeps alpha positive, since the top byte holds the int's
                    // sign bit.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    count++;
                }
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
