/*
 * Draws a round-capped arc gauge centred in the view: a light grey track spanning arcAngle
 * degrees, symmetric about the top, then a blue arc over the first progress percent of that track,
 * then the percentage text in the middle. Stroke width and radius scale with the smaller side of
 * the view, and both setters trigger a redraw.
 */
package com.dratazo.shanwoxing.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 弧形进度条: 开口朝下、张角 arcAngle 度的弧, 中间显示百分比
 */
public class MyArcProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float arcAngle = 270;
    private int progress = 0;

    public MyArcProgress(Context context) {
        super(context);
    }

    public MyArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyArcProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
        invalidate();
    }

    //0-100
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float strokeWidth = size / 12f;
        // Pulling the radius in by half the stroke keeps the stroke inside the square: a 120px
        // side gives a 10px stroke and radius 55.
        float radius = size / 2f - strokeWidth / 2;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // In canvas degrees 270 is the top, so the default 270° arc runs from 135° to 405°, which
        // leaves a 90° gap at the bottom.
        float startAngle = 270 - arcAngle / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xFFDDDDDD);
        canvas.drawArc(oval, startAngle, arcAngle, false, paint);
        paint.setColor(0xFF2196F3);
        canvas.drawArc(oval, startAngle, arcAngle * progress / 100, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(radius / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        // Shifting by half of descent plus ascent puts the vertical middle of the text on cy
        // instead of its baseline.
        canvas.drawText(progress + "%", cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
