/*
 * Writes bitmaps as JPEG files and makes copies of bitmaps with rounded corners.
 */
package com.dratazo.shanwoxing.common.system;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片存为文件, 圆角图片
 */
public class BitmapFileSaver {

    //存为临时目录(应用的缓存目录)下的 name.jpg
    public static File saveBitmap(String name, Bitmap bitmap) {
        File file = new File(System.getProperty("java.io.tmpdir"), name + ".jpg");
        // A second save with the same name overwrites the earlier file.
        save(bitmap, file);
        return file;
    }

    //以 JPEG 存入 file
    public static void save(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 is the least lossy JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //圆角为 pixels 的图片
    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        // The new bitmap starts fully transparent, so corners outside the mask stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        // pixels is used as both the horizontal and the vertical corner radius.
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        // SRC_IN keeps the source bitmap only where the rounded rectangle was drawn, so that
        // rectangle acts as the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
