/*
 * Pie chart view built on BaseChartView that also serves as its own PieChartDataProvider. The
 * PieChartRenderer is created and registered in the constructor. The circle's bounding box and
 * fill ratio live in that renderer, and this class only forwards them and schedules a redraw.
 * Chart data always has a value, because null is replaced with the default data, and every change
 * notifies the base class.
 */
package com.dratazo.shanwoxing.common.widget;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

import com.dratazo.shanwoxing.common.model.ChartData;
import com.dratazo.shanwoxing.common.model.PieChartData;
import com.dratazo.shanwoxing.common.provider.PieChartDataProvider;
import com.dratazo.shanwoxing.common.renderer.PieChartRenderer;

public class MyPieChartView extends BaseChartView implements PieChartDataProvider {
    @SuppressWarnings("unused")
    private static final String TAG = "PieChartView";

    protected PieChartRenderer chartRenderer;
    protected PieChartData pieChartData;

    /**
     * Same as MyPieChartView(context, null, 0).
     */
    public MyPieChartView(Context context) {
        this(context, null, 0);
    }

    /**
     * Same as MyPieChartView(context, attrs, 0).
     */
    public MyPieChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyPieChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The view is passed to the renderer twice, and setPieChartData comes after
        // setChartRenderer, so chartRenderer is set by the time the data-changed notification is
        // sent.
        chartRenderer = new PieChartRenderer(context, this, this);
        setChartRenderer(chartRenderer);
        setPieChartData(PieChartData.createDefault());
    }

    @Override
    public PieChartData getPieChartData() {
        return pieChartData;
    }

    @Override
    public void setPieChartData(PieChartData data) {
        // Null is replaced with default data, so getPieChartData and getChartData never return
        // null after construction.
        if (data == null) {
            this.pieChartData = PieChartData.createDefault();
        } else {
            this.pieChartData = data;
        }
        super.onChartDataChanged();
    }

    @Override
    public ChartData getChartData() {
        // The base class sees the same object that getPieChartData returns.
        return pieChartData;
    }

    /**
     * This method return bounding box of donut circle.
     */
    public RectF getCircleOval() {
        return chartRenderer.getCircleOval();
    }

    /**
     * Sets bounding box of donut circle.
     */
    public void setCircleOval(RectF circleOval) {
        chartRenderer.setCircleOval(circleOval);
        // Schedules a redraw for the next animation frame so the new oval shows without the caller
        // invalidating; the getters do not redraw.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Gets the ratio which is filled by chart.
     */
    public float getCircleFillRatio() {
        return chartRenderer.getCircleFillRatio();
    }

    /**
     * Sets the ratio which is filled by chart.
     */
    public void setCircleFillRatio(float fillRatio) {
        chartRenderer.setCircleFillRatio(fillRatio);
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
