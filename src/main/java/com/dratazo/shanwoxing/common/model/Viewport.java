package com.dratazo.shanwoxing.common.model;

/**
 * A rectangle in chart values. The y axis grows upward, so top is above bottom.
 */
public class Viewport {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public float width() {
        return right - left;
    }

    public float height() {
        return top - bottom;
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
