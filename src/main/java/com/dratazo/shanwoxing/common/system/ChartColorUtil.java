/*
 * Picks pie slice colours at random from a fixed set of ten opaque ARGB colours; repeats are
 * possible.
 */
package com.dratazo.shanwoxing.common.system;

import java.util.Random;

/**
 * 饼图扇区的颜色
 */
public class ChartColorUtil {
    private static final int[] COLORS = {
            0xFF33B5E5, 0xFFAA66CC, 0xFF99CC00, 0xFFFFBB33, 0xFFFF4444,
            0xFF0099CC, 0xFF9933CC, 0xFF669900, 0xFFFF8800, 0xFFCC0000
    };
    private static final Random random = new Random();

    //随机取一个 ARGB 颜色
    public static int randomColorIndex() {
        // nextInt stays below COLORS.length, so the index is always valid.
        return COLORS[random.nextInt(COLORS.length)];
    }
}
