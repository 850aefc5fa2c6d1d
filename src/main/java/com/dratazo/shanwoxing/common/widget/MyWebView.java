/*
 * WebView that refuses all touch input, so its content cannot be scrolled or tapped directly.
 */
package com.dratazo.shanwoxing.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class MyWebView extends WebView{

    public MyWebView(Context context) {
        super(context);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super skips WebView's own touch handling, and the event
        // is handed back to the parent view.
        return false;
    }
}
