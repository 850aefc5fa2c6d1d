/*
 * Pull-to-refresh container built on PtrFrameLayout. It installs a RefreshHeaderView as its header
 * and tunes how the pull behaves. Every constructor chains to the three-argument one, so
 * initLayout runs exactly once.
 */
package com.dratazo.shanwoxing.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class RefreshLayout extends PtrFrameLayout{
    private RefreshHeaderView headerView;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    private void initLayout(){
        headerView = new RefreshHeaderView(getContext());
        setHeaderView(headerView);
        // The header is also registered as a UI handler, so it receives the pull and refresh state
        // callbacks and not only layout.
        addPtrUIHandler(headerView);
        setKeepHeaderWhenRefresh(true);
        setEnabledNextPtrAtOnce(true);
        // With pull-to-refresh off, refresh starts when the finger is released past the threshold
        // rather than as soon as the threshold is reached.
        setPullToRefresh(false);
        setResistance(2f);
        // The refresh threshold is a pull of 1.2 times the header height, with a resistance of 2
        // slowing the pull relative to finger movement.
        setRatioOfHeaderHeightToRefresh(1.2f);
        setDurationToClose(200);
        setDurationToCloseHeader(1000);

    }
}
