/*
 * Swaps a page between its loading view and its content view, with an optional fade.
 */
package com.dratazo.shanwoxing.common.system;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * 加载视图与内容视图的切换
 */
public class LoadingHelper {
    private Context context;

    //loadingRoot: 页面的加载视图 (rl_progress_loading_root)
    public LoadingHelper(Context context, View loadingRoot) {
        this.context = context;
    }

    /**
     * shown 为 true 时隐藏加载视图、显示内容; false 时显示加载视图、隐藏内容。
     * animate 为 true 时淡入淡出。
     */
    public void switchViews(boolean shown, boolean animate, View loadingView, View contentView) {
        View showing = shown ? contentView : loadingView;
        View hiding = shown ? loadingView : contentView;
        if (animate) {
            hiding.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            showing.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        } else {
            // Without animation, any fade still running from an earlier switch is stopped so it
            // cannot leave a view half shown.
            hiding.clearAnimation();
            showing.clearAnimation();
        }
        // INVISIBLE rather than GONE keeps the hidden view's space, so the layout does not shift
        // when they swap.
        hiding.setVisibility(View.INVISIBLE);
        showing.setVisibility(View.VISIBLE);
    }
}
