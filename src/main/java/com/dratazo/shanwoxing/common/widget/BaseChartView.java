/*
 * Base for chart views that keep no drawing code of their own: an attached PieChartRenderer is
 * told when the view's size changes and is asked to paint in onDraw, while subclasses supply the
 * data through getChartData. Until setChartRenderer is called, both callbacks skip the renderer
 * and the view draws only what View itself draws.
 */
package com.dratazo.shanwoxing.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dratazo.shanwoxing.common.model.ChartData;
import com.dratazo.shanwoxing.common.renderer.PieChartRenderer;

/**
 * A view that hands its size and its drawing to a chart renderer.
 */
public abstract class BaseChartView extends View {
    private PieChartRenderer renderer;

    public BaseChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract ChartData getChartData();

    public void setChartRenderer(PieChartRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Called when the chart's data is replaced: redraws.
     */
    protected void onChartDataChanged() {
        // Schedules the invalidation for the next animation frame rather than invalidating at
        // once.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (renderer != null) {
            renderer.onChartSizeChanged();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer != null) {
            renderer.draw(canvas);
        }
    }
}
