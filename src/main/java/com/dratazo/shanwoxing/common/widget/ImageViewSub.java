/*
 * ImageView that draws its image and then strokes a 5 px light-gray border around the drawing
 * area.
 */
package com.dratazo.shanwoxing.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dratazo.shanwoxing.R;

public class ImageViewSub extends ImageView {
    public ImageViewSub(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public ImageViewSub(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ImageViewSub(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //设置外边框
        Rect rec = canvas.getClipBounds();
        // Pulls the right and bottom edges in by one pixel so those sides lie inside the clip. The
        // stroke is centred on the rectangle, so about half its width still falls outside and is
        // clipped.
        rec.bottom -= 1;
        rec.right -= 1;
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.bg3_light_gray));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        canvas.drawRect(rec, paint);
    }
}
