/*
 * Draws emoji on demand: index i, from 0 to getDisplayCount() - 1, picks code point FIRST + i,
 * which is drawn into a new square bitmap on every call, with nothing cached.
 */
package com.y2w.uikit.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * The emoji the chat panel offers: the Unicode emoticons block (U+1F600 to U+1F64F), each drawn
 * by the system font into a square picture.
 */
public class EmojiManager {
    private static final int FIRST = 0x1F600;
    /**
     * 0x50, so 80 entries.
     */
    private static final int COUNT = 0x1F64F - FIRST + 1;

    public static int getDisplayCount() {
        return COUNT;
    }

    public static Drawable getDisplayDrawable(Context context, int index) {
        Resources res = context.getResources();
        // 32 dp in pixels, e.g. 64 px at density 2.0.
        int size = Math.round(32 * res.getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size * 0.8f);
        paint.setTextAlign(Paint.Align.CENTER);
        // These code points lie above U+FFFF, so toChars yields a surrogate pair; subtracting half
        // of ascent plus descent centres the glyph vertically.
        new Canvas(bitmap).drawText(new String(Character.toChars(FIRST + index)), size / 2f,
                size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return new BitmapDrawable(res, bitmap);
    }
}
