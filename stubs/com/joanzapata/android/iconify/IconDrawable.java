// Stand-in for the old android-iconify IconDrawable: draws its icon's glyph in the system font, in the given colour and size (no icon font).
package com.joanzapata.android.iconify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class IconDrawable extends Drawable {
    /**
     * This stub uses 32 dp for actionBarSize, while android-iconify uses 24 dp, so icons come out
     * larger here.
     */
    private static final int ACTION_BAR_SIZE_DP = 32;

    private final Context context;
    private final String glyph;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int size = -1;

    public IconDrawable(Context context, Iconify.IconValue icon) {
        this.context = context;
        this.glyph = String.valueOf(icon.character);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xff000000);
    }

    public IconDrawable colorRes(Context context, int colorRes) {
        paint.setColor(context.getResources().getColor(colorRes));
        invalidateSelf();
        return this;
    }

    public IconDrawable actionBarSize() {
        return sizeDp(ACTION_BAR_SIZE_DP);
    }

    public IconDrawable sizeDp(int dp) {
        size = Math.round(dp * context.getResources().getDisplayMetrics().density);
        setBounds(0, 0, size, size);
        invalidateSelf();
        return this;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setTextSize(bounds.height());
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = bounds.exactCenterY() - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(glyph, bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
