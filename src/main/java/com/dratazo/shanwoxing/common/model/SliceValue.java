/*
 * Holds one pie slice's value, colour and optional label, and animates the value from a start
 * toward a target. setValue puts the slice at rest with start equal to the value and span zero.
 * setTarget keeps the current value as start and stores the distance to the target in span.
 * update(scale) then interpolates, and finish snaps to the target and clears span. setColorIndex
 * always recomputes colorValue through ColorUtils, and equals and hashCode compare every field,
 * including the animation state and the label contents.
 */
package com.dratazo.shanwoxing.common.model;

import com.dratazo.shanwoxing.common.util.ColorUtils;

import java.util.Arrays;

/**
 * Pie slice value.
 */
public class SliceValue {
    /**
     * Spacing used when a constructor is not given one; the field is only copied, compared and
     * hashed here.
     */
    private static final int DEFAULT_SLICE_SPACING = 2;
    private float value;
    private float start;
    /**
     * Distance from start to the animation target; zero whenever the slice is at rest.
     */
    private float span;
    @Deprecated
    private int sliceSpacing = DEFAULT_SLICE_SPACING;
    private int colorIndex = ColorUtils.DEFAULT_COLOR_INDEX;
    private int colorValue = ColorUtils.DEFAULT_COLOR_VALUE;
    private char[] label;

    public SliceValue() {
        this.setValue(0);
    }

    public SliceValue(float value) {
        this.setValue(value);
    }

    public SliceValue(float value, int colorIndex) {
        this.setValue(value);
        this.setColorIndex(colorIndex);
    }

    public SliceValue(float value, int colorIndex, int sliceSpacing) {
        this.setValue(value);
        this.setColorIndex(colorIndex);
        this.sliceSpacing = sliceSpacing;
    }

    /**
     * Copy constructor.
     */
    public SliceValue(SliceValue sliceValue) {
        // Going through setValue means only the current value is copied: start is reset to it and
        // span to zero, so an animation in progress is not carried over. The label array is shared
        // with the source by reference.
        this.setValue(sliceValue.value);
        this.setColorIndex(sliceValue.colorIndex);
        this.sliceSpacing = sliceValue.sliceSpacing;
        this.label = sliceValue.label;
    }

    /**
     * Linear interpolation: with start 10 and span 20, a scale of 0.5 gives 20, a scale of 0 gives
     * 10 and a scale of 1 gives 30; the scale is not clamped.
     */
    public void update(float scale) {
        this.value = start + span * scale;
    }

    /**
     * Lands exactly on the target and resets start and span, so a later update() leaves the value
     * unchanged.
     */
    public void finish() {
        this.setValue(start + span);
    }

    /**
     * Gets slice value.
     */
    public float getValue() {
        return value;
    }

    /**
     * Sets slice value.
     */
    public SliceValue setValue(float value) {
        this.value = value;
        this.start = value;
        this.span = 0;
        return this;
    }

    public SliceValue setTarget(float targetValue) {
        // Collapses any running animation at the current value first, so the new span is measured
        // from where the slice is now: value 10 with setTarget(30) gives start 10 and span 20.
        this.setValue(value);
        this.span = targetValue - start;
        return this;
    }

    /**
     * Gets slice color index.
     */
    public int getColorIndex() {
        return colorIndex;
    }

    /**
     * Sets slice color index and updates the derived color value.
     */
    public SliceValue setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
        // Keeps colorValue in step with the index; equals compares both, so setting the index any
        // other way would break equality.
        this.colorValue = ColorUtils.toColorValue(colorIndex);
        return this;
    }

    /**
     * Gets actual color value
     */
    public int getColorValue() {
        return colorValue;
    }

    @Deprecated
    public char[] getLabelChars() {
        return label;
    }

    @Deprecated
    public SliceValue setLabelChars(char[] label) {
        this.label = label;
        return this;
    }

    /**
     * Sets label to be shown around slice.
     */
    public SliceValue setLabel(String label) {
        // A null label throws here, because toCharArray is called on it.
        this.label = label.toCharArray();
        return this;
    }

    /**
     * Gets slice label.
     */
    public char[] getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "SliceValue [value=" + value + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SliceValue that = (SliceValue) o;

        if (colorIndex != that.colorIndex) {
            return false;
        }
        if (colorValue != that.colorValue) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and -0.0f as different from +0.0f.
        if (Float.compare(that.span, span) != 0) {
            return false;
        }
        if (Float.compare(that.start, start) != 0) {
            return false;
        }
        if (sliceSpacing != that.sliceSpacing) {
            return false;
        }
        if (Float.compare(that.value, value) != 0) {
            return false;
        }
        return Arrays.equals(label, that.label);

    }

    @Override
    public int hashCode() {
        // -0.0f compares equal to +0.0f with !=, so both hash as 0; this stays consistent with
        // equals, which only needs equal objects to hash alike.
        int result = (value != +0.0f ? Float.floatToIntBits(value) : 0);
        result = 31 * result + (start != +0.0f ? Float.floatToIntBits(start) : 0);
        result = 31 * result + (span != +0.0f ? Float.floatToIntBits(span) : 0);
        result = 31 * result + colorIndex;
        result = 31 * result + colorValue;
        result = 31 * result + sliceSpacing;
        result = 31 * result + (label != null ? Arrays.hashCode(label) : 0);
        return result;
    }
}
