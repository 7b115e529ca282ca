// Stand-in for ProgressWheel (progress-wheel widget, not on Maven Central): draws a ring with a progress arc, or a turning arc while spinning.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {
    private static final int SPIN_ARC = 90;
    private static final int SPIN_STEP = 10;
    private static final int FRAME_MS = 20;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;
    private int spinAngle = 0;
    private boolean spinning = false;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 4 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(stroke);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(stroke);
        barPaint.setColor(Color.DKGRAY);
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        // The last progress value is kept here, while the library's stopSpinning also resets
        // progress to 0.
        spinning = false;
        invalidate();
    }

    // Degrees of the ring to fill, 0..360; it ends spinning.
    public void setProgress(int degrees) {
        spinning = false;
        progress = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = rimPaint.getStrokeWidth();
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        if (spinning) {
            canvas.drawArc(bounds, spinAngle - 90, SPIN_ARC, false, barPaint);
            spinAngle = (spinAngle + SPIN_STEP) % 360;
            postInvalidateDelayed(FRAME_MS);
        } else {
            canvas.drawArc(bounds, -90, progress, false, barPaint);
        }
    }
}
