/*
 * Draws a ring progress gauge: a faint white full circle, then a solid white arc clockwise from
 * twelve o'clock covering the progress percentage, then the percentage centred inside. The text is
 * shrunk when it would not fit. Ring width and radius follow the smaller side of the view, and
 * both setters trigger a redraw.
 */
package com.dratazo.shanwoxing.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条, 中间显示百分比
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 0;
    private float textSize = 40;

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //0-100
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    //百分比文字的大小(px)
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 240px view gives a 20px ring and a radius of 110, measured to the middle of the ring.
        float ringWidth = Math.min(getWidth(), getHeight()) / 12f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - ringWidth / 2;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setColor(0x33FFFFFF);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.WHITE);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // -90 degrees is twelve o'clock, so 50 percent sweeps 180 degrees.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        String text = progress + "%";
        //文字宽度不超过环内直径的八成
        float maxWidth = (radius - ringWidth / 2) * 1.6f;
        float textWidth = paint.measureText(text);
        if (textWidth > maxWidth) {
            // Text width grows in proportion to text size, so scaling by maxWidth / textWidth
            // makes the text just fit, and the stored textSize stays unchanged for the next draw.
            paint.setTextSize(textSize * maxWidth / textWidth);
        }
        canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
