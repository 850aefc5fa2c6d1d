/*
 * Draws a pie chart from the PieChartData its provider holds, inside the circle that
 * onChartSizeChanged fits within the view's padding. Each draw sums the absolute slice values,
 * then draws slices, labels, and last the centre circle with its texts, so the circle covers the
 * slices' inner part. onChartSizeChanged must run once the view has a size and again when it
 * changes; until then the circle has zero size. Paints and rectangles are reused across draws.
 */
package com.dratazo.shanwoxing.common.renderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dratazo.shanwoxing.common.model.PieChartData;
import com.dratazo.shanwoxing.common.model.SliceValue;
import com.dratazo.shanwoxing.common.provider.PieChartDataProvider;
import com.dratazo.shanwoxing.common.widget.BaseChartView;

import java.util.List;

/**
 * Draws a pie chart: each slice in its colour (from the top, clockwise, in proportion to its value),
 * with spacing, border, shadow and value labels as the data asks, then the centre circle with its two texts.
 */
public class PieChartRenderer {
    /**
     * Canvas angles run clockwise from three o'clock, so -90 degrees starts the first slice at the
     * top.
     */
    private static final float START_ANGLE = -90f;

    private final BaseChartView chart;
    private final PieChartDataProvider dataProvider;
    private final float density;
    private final float scaledDensity;

    private final RectF circleOval = new RectF();
    private final RectF drawOval = new RectF();
    private final Rect textBounds = new Rect();
    /**
     * Share of the content area's shorter side that the circle's diameter fills; 1 touches the
     * edges.
     */
    private float circleFillRatio = 1f;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChartRenderer(Context context, BaseChartView chart, PieChartDataProvider dataProvider) {
        this.chart = chart;
        this.dataProvider = dataProvider;
        this.density = context.getResources().getDisplayMetrics().density;
        this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        slicePaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        centerPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The circle is centred in the view's content area, its diameter the smaller side times the fill ratio.
     */
    public void onChartSizeChanged() {
        int width = chart.getWidth() - chart.getPaddingLeft() - chart.getPaddingRight();
        int height = chart.getHeight() - chart.getPaddingTop() - chart.getPaddingBottom();
        // Example: 300 by 200 px content, no padding, ratio 1 gives radius 100, centre (150, 100)
        // and oval (50, 0, 250, 200).
        float radius = Math.min(width, height) * circleFillRatio / 2f;
        float centerX = chart.getPaddingLeft() + width / 2f;
        float centerY = chart.getPaddingTop() + height / 2f;
        circleOval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    public void draw(Canvas canvas) {
        PieChartData data = dataProvider.getPieChartData();
        if (data == null) {
            return;
        }
        List<SliceValue> values = data.getValues();
        float total = 0;
        for (SliceValue value : values) {
            // Absolute values, so a negative value still gets a slice of its size; a total of 0
            // skips slices and labels but not the centre circle.
            total += Math.abs(value.getValue());
        }
        float radius = circleOval.width() / 2f;
        // A lone slice gets no spacing, so it fills the whole circle.
        float spacing = values.size() > 1 ? data.getSliceSpacing() * density : 0;
        if (data.hasShadow()) {
            slicePaint.setShadowLayer(4 * density, 0, 2 * density, 0x66000000);
        } else {
            slicePaint.clearShadowLayer();
        }
        float angle = START_ANGLE;
        if (total > 0) {
            for (SliceValue value : values) {
                // Example: values 30 and 10 give a total of 40 and sweeps of 270 and 90 degrees;
                // the first runs from -90 to 180.
                float sweep = Math.abs(value.getValue()) / total * 360f;
                // each slice moves out along its middle by half the spacing, which opens a gap between slices
                double middle = Math.toRadians(angle + sweep / 2);
                drawOval.set(circleOval);
                drawOval.inset(spacing / 2, spacing / 2);
                // With 8 px spacing, the 270-degree slice's middle lies at 45 degrees, so its oval
                // shrinks by 4 px per side and moves about 2.8 px right and 2.8 px down.
                drawOval.offset((float) Math.cos(middle) * spacing / 2, (float) Math.sin(middle) * spacing / 2);
                slicePaint.setColor(value.getColorValue());
                canvas.drawArc(drawOval, angle, sweep, true, slicePaint);
                if (data.hasBorder()) {
                    // Same oval and angles as the fill, so the white outline traces the slice's
                    // edge.
                    canvas.drawArc(drawOval, angle, sweep, true, borderPaint);
                }
                angle += sweep;
            }
        }

        float centerRadius = radius * data.getCenterCircleScale();
        if (data.hasLabels() && total > 0) {
            textPaint.setColor(data.getValueLabelColor());
            textPaint.setTextSize(12 * scaledDensity);
            // inside: in the middle of the ring; outside: just beyond the circle
            float labelRadius = data.hasLabelsOutside() ? radius + 12 * density : (radius + centerRadius) / 2;
            angle = START_ANGLE;
            for (SliceValue value : values) {
                float sweep = Math.abs(value.getValue()) / total * 360f;
                double middle = Math.toRadians(angle + sweep / 2);
                // With no label the value is shown truncated to an int, so 12.7 shows as 12.
                String label = value.getLabel() != null ? new String(value.getLabel())
                        : String.valueOf((int) value.getValue());
                textPaint.getTextBounds(label, 0, label.length(), textBounds);
                // Adding half the text's height to the baseline centres the text vertically on the
                // point.
                canvas.drawText(label, circleOval.centerX() + (float) Math.cos(middle) * labelRadius,
                        circleOval.centerY() + (float) Math.sin(middle) * labelRadius + textBounds.height() / 2f,
                        textPaint);
                angle += sweep;
            }
        }

        // Centre texts are drawn only with the circle, so with a scale of 0 they are not shown.
        if (centerRadius > 0) {
            centerPaint.setColor(data.getCenterCircleColor());
            canvas.drawCircle(circleOval.centerX(), circleOval.centerY(), centerRadius, centerPaint);
            drawCenterTexts(canvas, data);
        }
    }

    /**
     * The first text above the centre and the second below it; a text alone is centred.
     */
    private void drawCenterTexts(Canvas canvas, PieChartData data) {
        String text1 = data.getCenterText1();
        String text2 = data.getCenterText2();
        boolean hasText1 = text1 != null && text1.length() > 0;
        boolean hasText2 = text2 != null && text2.length() > 0;
        float centerX = circleOval.centerX();
        float centerY = circleOval.centerY();
        if (hasText1) {
            textPaint.setColor(data.getCenterText1Color());
            textPaint.setTextSize(data.getCenterText1FontSize() * scaledDensity);
            textPaint.getTextBounds(text1, 0, text1.length(), textBounds);
            // With both texts, text1's baseline sits on the centre so it stands above it, and
            // text2's baseline lies its own height plus 8 dp below, leaving about 8 dp between
            // them.
            float baseline = hasText2 ? centerY : centerY + textBounds.height() / 2f;
            canvas.drawText(text1, centerX, baseline, textPaint);
        }
        if (hasText2) {
            textPaint.setColor(data.getCenterText2Color());
            textPaint.setTextSize(data.getCenterText2FontSize() * scaledDensity);
            textPaint.getTextBounds(text2, 0, text2.length(), textBounds);
            float baseline = hasText1 ? centerY + textBounds.height() + 8 * density : centerY + textBounds.height() / 2f;
            canvas.drawText(text2, centerX, baseline, textPaint);
        }
    }

    /**
     * The bounding box of the pie's circle.
     */
    public RectF getCircleOval() {
        // Returns the renderer's own rectangle, so changing it moves the pie on the next draw.
        return circleOval;
    }

    public void setCircleOval(RectF circleOval) {
        // Copies the values, so later changes to the caller's rectangle don't reach the pie; the
        // next onChartSizeChanged overwrites them.
        this.circleOval.set(circleOval);
    }

    public float getCircleFillRatio() {
        return circleFillRatio;
    }

    public void setCircleFillRatio(float fillRatio) {
        this.circleFillRatio = fillRatio;
        // Recomputes the circle at once, so the new ratio applies from the next draw.
        onChartSizeChanged();
    }
}
