/*
 * Header for a PtrFrameLayout pull-to-refresh: a small spinner beside a status label, both built
 * in code. The frame's PtrUIHandler callbacks switch it between the idle, refreshing and done
 * labels. onUIPositionChange swaps the label while the user drags past the refresh offset.
 */
package com.dratazo.shanwoxing.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * RefreshLayout 的下拉头: 显示 下拉刷新 / 释放刷新 / 正在刷新 / 刷新完成
 */
public class RefreshHeaderView extends LinearLayout implements PtrUIHandler {
    private ProgressBar progressBar;
    private TextView stateText;

    public RefreshHeaderView(Context context) {
        this(context, null);
    }

    public RefreshHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Converts 15dp to pixels for the vertical padding, and half of that amount separates the
        // spinner from the label.
        int padding = (int) (15 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(View.GONE);
        addView(progressBar);
        stateText = new TextView(context);
        stateText.setPadding(padding / 2, 0, 0, 0);
        stateText.setText("下拉刷新");
        addView(stateText);
    }

    private void showState(boolean refreshing, String text) {
        progressBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        stateText.setText(text);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        showState(false, "下拉刷新");
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        showState(false, "下拉刷新");
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        showState(true, "正在刷新...");
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        showState(false, "刷新完成");
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
        // Only finger drags in the prepare state change the label here, and releases and later
        // states are left to the other callbacks.
        if (status != PtrFrameLayout.PTR_STATUS_PREPARE || !isUnderTouch) {
            return;
        }
        int offsetToRefresh = frame.getOffsetToRefresh();
        int currentPos = indicator.getCurrentPosY();
        int lastPos = indicator.getLastPosY();
        // Acts only on the move that crosses the refresh offset, so the label is set once per
        // crossing: with an offset of 100, a move from 105 to 95 brings back the pull hint.
        if (currentPos < offsetToRefresh && lastPos >= offsetToRefresh) {
            stateText.setText("下拉刷新");
        } else if (currentPos > offsetToRefresh && lastPos <= offsetToRefresh) {
            // In pull-to-refresh mode the frame starts refreshing on the crossing itself, so the
            // label says refreshing at once instead of asking for release.
            stateText.setText(frame.isPullToRefresh() ? "正在刷新..." : "释放刷新");
        }
    }
}
