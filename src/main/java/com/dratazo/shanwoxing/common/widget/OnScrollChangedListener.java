/*
 * Callback that receives MyScrollView's new and previous scroll offsets along with the view
 * itself.
 */
package com.dratazo.shanwoxing.common.widget;

/**
 * MyScrollView 滚动时的回调
 */
public interface OnScrollChangedListener {
    void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy);
}
