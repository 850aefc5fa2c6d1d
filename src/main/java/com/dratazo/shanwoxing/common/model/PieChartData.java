/*
 * Holds what a pie chart shows: its slice list and the switches, colours and sizes that
 * PieChartRenderer reads on each draw. Fields left unset keep Java defaults, so a fresh instance
 * draws no border, shadow, labels or centre circle, and 0 as a colour is fully transparent.
 * Callers fill it through setters and hand it over through a PieChartDataProvider.
 */
package com.dratazo.shanwoxing.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The slices of a pie chart, how they are drawn, and the centre circle with its two texts.
 * Spacing is in dp and the font sizes in sp.
 */
public class PieChartData extends ChartData {
    /**
     * Never null: the constructor keeps this empty list when given null, so the renderer can loop
     * over it without a check.
     */
    private List<SliceValue> values = new ArrayList<SliceValue>();
    private boolean hasBorder;
    private boolean hasShadow;
    private boolean hasLabels;
    /**
     * Read only when hasLabels is set; it puts labels just past the rim instead of midway across
     * the ring.
     */
    private boolean hasLabelsOutside;
    /**
     * Centre circle radius as a share of the pie radius: 0.5 on a 100 px pie gives a 50 px circle,
     * and 0 or less draws no circle and no centre texts.
     */
    private float centerCircleScale;
    private int centerCircleColor;
    /**
     * Gap between slices in dp, applied only when there is more than one slice.
     */
    private int sliceSpacing;
    private int valueLabelColor;
    private String centerText1;
    /**
     * Multiplied by the screen's scaled density when drawn, so 14 here is 14 sp.
     */
    private int centerText1FontSize;
    private int centerText1Color;
    private String centerText2;
    private int centerText2FontSize;
    private int centerText2Color;

    public PieChartData(List<SliceValue> values) {
        if (values != null) {
            this.values = values;
        }
    }

    public static PieChartData createDefault() {
        return new PieChartData(new ArrayList<SliceValue>());
    }

    /**
     * Returns the live list, so slices added or removed through it show on the next draw.
     */
    public List<SliceValue> getValues() {
        return values;
    }

    public boolean hasBorder() {
        return hasBorder;
    }

    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
    }

    public boolean hasShadow() {
        return hasShadow;
    }

    public void setHasShadow(boolean hasShadow) {
        this.hasShadow = hasShadow;
    }

    public boolean hasLabels() {
        return hasLabels;
    }

    public void setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
    }

    public boolean hasLabelsOutside() {
        return hasLabelsOutside;
    }

    public void setHasLabelsOutside(boolean hasLabelsOutside) {
        this.hasLabelsOutside = hasLabelsOutside;
    }

    public float getCenterCircleScale() {
        return centerCircleScale;
    }

    public void setCenterCircleScale(float centerCircleScale) {
        this.centerCircleScale = centerCircleScale;
    }

    public int getCenterCircleColor() {
        return centerCircleColor;
    }

    public void setCenterCircleColor(int centerCircleColor) {
        this.centerCircleColor = centerCircleColor;
    }

    public int getSliceSpacing() {
        return sliceSpacing;
    }

    public void setSliceSpacing(int sliceSpacing) {
        this.sliceSpacing = sliceSpacing;
    }

    public int getValueLabelColor() {
        return valueLabelColor;
    }

    public void setValueLabelColor(int valueLabelColor) {
        this.valueLabelColor = valueLabelColor;
    }

    public String getCenterText1() {
        return centerText1;
    }

    public void setCenterText1(String centerText1) {
        this.centerText1 = centerText1;
    }

    public int getCenterText1FontSize() {
        return centerText1FontSize;
    }

    public void setCenterText1FontSize(int centerText1FontSize) {
        this.centerText1FontSize = centerText1FontSize;
    }

    public int getCenterText1Color() {
        return centerText1Color;
    }

    public void setCenterText1Color(int centerText1Color) {
        this.centerText1Color = centerText1Color;
    }

    public String getCenterText2() {
        return centerText2;
    }

    public void setCenterText2(String centerText2) {
        this.centerText2 = centerText2;
    }

    public int getCenterText2FontSize() {
        return centerText2FontSize;
    }

    public void setCenterText2FontSize(int centerText2FontSize) {
        this.centerText2FontSize = centerText2FontSize;
    }

    public int getCenterText2Color() {
        return centerText2Color;
    }

    public void setCenterText2Color(int centerText2Color) {
        this.centerText2Color = centerText2Color;
    }
}
