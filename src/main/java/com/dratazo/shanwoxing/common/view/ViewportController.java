/*
 * Maps between a chart's data space and pixels inside the view; in a Viewport, top is the larger
 * value. setSize fixes the padded initialRect, and the inset calls shrink currentRect and
 * contentRect from it. Every viewport change goes through constrainViewport, which keeps the
 * current viewport inside maxViewport and at least maxViewport's size divided by zoomLevel. The
 * getDraw, scale and pixelToViewport methods convert using contentRect and the current viewport.
 */
package com.dratazo.shanwoxing.common.view;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.dratazo.shanwoxing.common.model.Viewport;

/**
 * Viewport处理
 */
public class ViewportController {
    // Width and height of the view.
    protected int width;
    protected int height;

    protected static final float DEFAULT_ZOOM = 20f;
    // The current zoom level, at least 1.
    protected float zoomLevel = DEFAULT_ZOOM;

    /**
     * The area the chart draws in; it starts equal to currentRect and insetContentRect alone can
     * shrink it further.
     */
    protected Rect contentRect = new Rect();

    // Current chart drawing area
    protected Rect currentRect = new Rect();
    /**
     * Padded view bounds from setSize; resetRects restores both other rects from it.
     */
    protected Rect initialRect = new Rect();

    // Current viewport.
    protected Viewport currentViewport = new Viewport();
    // Maximum viewport.
    protected Viewport maxViewport = new Viewport();

    /**
     * maxViewport's size divided by zoomLevel; zero until setMaxViewport or setZoomLevel runs, so
     * before that no minimum applies.
     */
    protected float minViewportWidth;
    protected float minViewportHeight;

    public void setSize(int width, int height, int paddingLeft, int paddingTop,
                        int paddingRight, int paddingBottom) {
        // Width and height of the view.
        this.width = width;
        this.height = height;
        // For example, a 400x300 view with 10px padding on every side gives (10, 10, 390, 290).
        initialRect.set(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
        currentRect.set(initialRect);
        contentRect.set(currentRect);
    }

    /**
     * 重置
     */
    public void resetRects() {
        currentRect.set(initialRect);
        contentRect.set(currentRect);
    }

    /**
     * Insets add up over repeated calls; resetRects undoes all of them.
     */
    public void insetRect(int left, int top, int right, int bottom) {
        currentRect.left += left;
        currentRect.top += top;
        currentRect.right -= right;
        currentRect.bottom -= bottom;
        insetContentRect(left, top, right, bottom);
    }

    /**
     * 设置ContentRect
     */
    public void insetContentRect(int left, int top, int right, int bottom) {
        contentRect.left += left;
        contentRect.top += top;
        contentRect.right -= right;
        contentRect.bottom -= bottom;
    }

    /**
     * 保持Viewport
     */
    public void constrainViewport(float left, float top, float right, float bottom) {
        // With max 0..100 and a minimum width of 10, a request of 95..97 first becomes 95..105;
        // that passes the right edge, so it shifts to 90..100.
        if (right - left < minViewportWidth) {
            right = left + minViewportWidth;
            if (left < maxViewport.left) {
                left = maxViewport.left;
                right = left + minViewportWidth;
            } else if (right > maxViewport.right) {
                right = maxViewport.right;
                left = right - minViewportWidth;
            }
        }
        // Viewport edges levels are inverted (top to bottom, 0 is max).
        if (top - bottom < minViewportHeight) {
            bottom = top - minViewportHeight;
            if (top > maxViewport.top) {
                top = maxViewport.top;
                bottom = top - minViewportHeight;
            } else if (bottom < maxViewport.bottom) {
                bottom = maxViewport.bottom;
                top = bottom + minViewportHeight;
            }
        }
        // 获取的左，顶，右，底
        currentViewport.left = Math.max(maxViewport.left, left);
        currentViewport.top = Math.min(maxViewport.top, top);
        currentViewport.right = Math.min(maxViewport.right, right);
        currentViewport.bottom = Math.max(maxViewport.bottom, bottom);
    }

    /**
     * 设置Viewport的起点坐标
     */
    public void setViewportPosition(float x, float y) {
        float viewportWidth = currentViewport.width();
        float viewportHeight = currentViewport.height();
        // Clamps x so that the viewport keeps its width: with max 0..100 and a width of 20, x = 90
        // becomes 80.
        float left = Math.max(maxViewport.left, Math.min(x, maxViewport.right - viewportWidth));
        // top must lie between maxViewport.bottom plus the height and maxViewport.top.
        float top = Math.max(maxViewport.bottom + viewportHeight, Math.min(y, maxViewport.top));
        constrainViewport(left,
                top,
                left + viewportWidth,
                top - viewportHeight);
    }

    // Converts viewport position to pixels position. Adds content rectangle offset.
    public float getDrawX(float x) {
        // With viewport 0..100, a 400px-wide content rect and left at 10, x = 50 maps to 50 * 4 +
        // 10 = 210.
        return (x - currentViewport.left) * (contentRect.width() / currentViewport.width()) + contentRect.left;
    }

    // Converts viewport position to pixels position. Adds content rectangle offset.
    public float getDrawY(float y) {
        float offset = (y - currentViewport.bottom) * (contentRect.height() / currentViewport.height());
        // Pixel y grows downward, so the offset is subtracted from the bottom edge.
        return contentRect.bottom - offset;
    }

    // Converts viewport size to pixels size.
    public float scaleWidth(float width) {
        return contentRect.width() / currentViewport.width() * width;
    }

    // Converts viewport size to pixels size.
    public float scaleHeight(float height) {
        return contentRect.height() / currentViewport.height() * height;
    }

    /**
     * 转换像素到Viewport
     *
     * @return whether the point lies inside the content rect
     */
    public boolean pixelToViewport(float x, float y, PointF dest) {
        // Coordinates are truncated to int, and Rect.contains excludes the right and bottom edges.
        if (!contentRect.contains((int) x, (int) y)) {
            return false;
        }
        // The inverse of getDrawX and getDrawY; the negative height turns the downward pixel axis
        // back into upward data values.
        dest.set(
                currentViewport.left + currentViewport.width() * (x - contentRect.left)
                        / contentRect.width(),
                currentViewport.bottom + currentViewport.height() * (y - contentRect.bottom)
                        / -contentRect.height());
        return true;
    }

    // Helper to obtain scroll range given the current state.
    public void computeScrollRange(Point out) {
        // The full data range in pixels at the current zoom: a max width of 100, a current width
        // of 20 and a 400px content rect give 2000.
        out.set((int) (maxViewport.width() * contentRect.width() / currentViewport.width()),
                (int) (maxViewport.height() * contentRect.height() / currentViewport.height()));
    }

    /**
     * x和y是否在ContentRect内
     */
    public boolean isWithinContent(float x, float y, float slop) {
        // slop widens every edge, so touches just outside the rect still count.
        return x >= contentRect.left - slop && x <= contentRect.right + slop
                && y <= contentRect.bottom + slop
                && y >= contentRect.top - slop;
    }

    /**
     * Returns the live rect, so changes to it alter later conversions.
     */
    public Rect getContentRect() {
        return contentRect;
    }

    public Rect getCurrentRect() {
        return currentRect;
    }

    public Viewport getCurrentViewport() {
        return currentViewport;
    }

    public void setCurrentViewport(Viewport viewport) {
        constrainViewport(viewport.left, viewport.top, viewport.right, viewport.bottom);
    }

    public void setMaxViewport(Viewport maxViewport) {
        setMaxViewport(maxViewport.left, maxViewport.top, maxViewport.right, maxViewport.bottom);
    }

    public void setViewport(float left, float top, float right, float bottom) {
        constrainViewport(left, top, right, bottom);
    }

    public Viewport getMaxViewport() {
        return maxViewport;
    }

    public void applyViewport(Viewport viewport) {
        setCurrentViewport(viewport);
    }

    public void setMaxViewport(float left, float top, float right, float bottom) {
        maxViewport.set(left, top, right, bottom);
        updateMinViewportSize();
    }

    public Viewport getViewport() {
        return currentViewport;
    }

    public float getMinViewportWidth() {
        return minViewportWidth;
    }

    public float getMinViewportHeight() {
        return minViewportHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(float zoomLevel) {
        // Levels below 1 are raised to 1, so the minimum size never exceeds maxViewport.
        this.zoomLevel = (zoomLevel < 1) ? 1 : zoomLevel;
        updateMinViewportSize();
        // Re-applies the current viewport so that it meets the new minimum size.
        setCurrentViewport(currentViewport);
    }

    /**
     * Helper to update minimum viewport size to constrain zoom.
     */
    private void updateMinViewportSize() {
        // For example, a max width of 100 at the default zoom of 20 gives a minimum width of 5.
        minViewportWidth = maxViewport.width() / zoomLevel;
        minViewportHeight = maxViewport.height() / zoomLevel;
    }
}
