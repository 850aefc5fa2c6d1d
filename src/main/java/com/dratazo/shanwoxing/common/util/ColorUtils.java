package com.dratazo.shanwoxing.common.util;

/**
 * Colours of chart slices. A slice's colour index is an ARGB colour itself (ChartColorUtil.randomColorIndex
 * gives one, and VoteResultAdapter paints the same value in the list), so the colour value is the index.
 */
public class ColorUtils {
    public static final int DEFAULT_COLOR_INDEX = 0xFF9E9E9E;
    public static final int DEFAULT_COLOR_VALUE = toColorValue(DEFAULT_COLOR_INDEX);

    public static int toColorValue(int colorIndex) {
        return colorIndex;
    }
}
