/*
 * Makes picture captchas: each createBitmap call draws a fresh four-character random code onto a
 * 200×80 bitmap, gives each character its own dark colour and tilt, and adds three random lines.
 * It keeps the code so that getCode can return it for comparison with what the user types. One
 * shared instance comes from getInstance, so the code always belongs to the latest bitmap made by
 * any caller, and getCode returns null before the first createBitmap.
 */
package com.dratazo.shanwoxing.common.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 图形验证码: createBitmap() 生成新的随机码并画成图片, getCode() 是它的文字
 */
public class CaptchaProvider {
    private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private static final int WIDTH = 200;
    private static final int HEIGHT = 80;
    private static final int LENGTH = 4;

    private static CaptchaProvider instance;
    private final Random random = new Random();
    private String code;

    public static CaptchaProvider getInstance() {
        if (instance == null) {
            instance = new CaptchaProvider();
        }
        return instance;
    }

    public Bitmap createBitmap() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            builder.append(CHARS[random.nextInt(CHARS.length)]);
        }
        code = builder.toString();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(235, 235, 235));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(HEIGHT * 0.6f);
        paint.setFakeBoldText(true);
        for (int i = 0; i < LENGTH; i++) {
            paint.setColor(randomColor());
            canvas.save();
            // i * 170 is divided by 4 in integer maths, so the characters start at x = 15, 57, 100
            // and 142.
            float x = 15 + i * (WIDTH - 30) / LENGTH;
            float y = HEIGHT * 0.7f;
            // Tilts between -15 and 14 degrees around the character's baseline point, and restore
            // undoes the tilt for the next character.
            canvas.rotate(random.nextInt(30) - 15, x, y);
            canvas.drawText(String.valueOf(code.charAt(i)), x, y, paint);
            canvas.restore();
        }
        paint.setStrokeWidth(2);
        for (int i = 0; i < 3; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }

    private int randomColor() {
        // Channels below 150 keep the text and lines dark against the light grey background.
        return Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150));
    }
}
