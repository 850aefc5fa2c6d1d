/*
 * Reads screen size in pixels from the display metrics and converts dp to pixels.
 */
package com.dratazo.shanwoxing.common.system;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸与 dp 换算
 */
public class ScreenUtil {

    //屏幕宽度(px)
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    //屏幕高度(px)
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    //屏幕宽高中较短的一边(px)
    public static int getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side stays the same whether the screen is upright or turned.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    //dp -> px
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
