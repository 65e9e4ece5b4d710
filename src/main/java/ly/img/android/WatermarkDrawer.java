/*
 * Draws a gray, centered text notice into a bitmap in place while the authorization watchdog flag
 * is set, and otherwise returns the bitmap untouched.
 */
package ly.img.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import ly.img.android.authorization.AuthorizationFlags;

public class WatermarkDrawer {

    public static Bitmap drawWatermark(Bitmap mutableBitmap) {
        // Null or immutable bitmaps come back unchanged, since a Canvas can only draw into a
        // mutable bitmap.
        if (AuthorizationFlags.isActive() && mutableBitmap != null && mutableBitmap.isMutable()) {
            Canvas c = new Canvas(mutableBitmap);
            int width = c.getWidth();
            int height = c.getHeight();

            String s = "License is Expired";

            Paint textPaint = new Paint();
            textPaint.setColor(Color.GRAY);
            // Size is the smaller of width divided by the 18-character message and the height,
            // using integer division; a 1080x720 bitmap gives 1080 / 18 = 60 px.
            textPaint.setTextSize(Math.min(width / s.length(), height));
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setSubpixelText(true);
            textPaint.setHinting(Paint.HINTING_ON);

            // With CENTER alignment x is the horizontal middle, but y is the text baseline, so the
            // text sits just above the vertical center.
            c.drawText(s, width / 2, height / 2, textPaint);
        }

        return mutableBitmap;
    }
}
