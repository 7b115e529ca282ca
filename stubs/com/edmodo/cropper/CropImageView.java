// Stand-in for the app's customised fork of the edmodo cropper: shows a bitmap with a movable crop frame and crops it.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * This stub extends View and draws the bitmap and frame itself, while the edmodo cropper's
 * CropImageView is a FrameLayout holding an image view and a separate crop overlay view.
 */
public class CropImageView extends View {
    private static final float DEFAULT_INSET = 0.1f;
    private static final int NONE = -1, MOVE = 4;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Matrix imageToView = new Matrix();
    private final Matrix viewToImage = new Matrix();
    private final float touchRadius;
    private Bitmap bitmap;
    // The crop frame, in pixels of the shown bitmap.
    private final RectF cropRect = new RectF();
    private int overlayVisibility = View.VISIBLE;
    private boolean fixedAspectRatio = false;
    private int aspectX = 1, aspectY = 1;
    private int dragged = NONE;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.WHITE);
        shadePaint.setColor(0x99000000);
    }

    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        resetCropOverlay();
    }

    public RectF getActualCropRect() {
        return new RectF(cropRect);
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.max(0, Math.round(cropRect.left));
        int top = Math.max(0, Math.round(cropRect.top));
        int width = Math.min(bitmap.getWidth() - left, Math.round(cropRect.width()));
        int height = Math.min(bitmap.getHeight() - top, Math.round(cropRect.height()));
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    public void setAspectRatio(int x, int y) {
        // Zero or negative values are silently ignored here, while the edmodo cropper throws an
        // IllegalArgumentException for them.
        if (x > 0 && y > 0) {
            aspectX = x;
            aspectY = y;
            if (fixedAspectRatio) {
                resetCropOverlay();
            }
        }
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        if (fixed) {
            resetCropOverlay();
        }
    }

    public void setCropperOverlayVisibility(int visibility) {
        overlayVisibility = visibility;
        invalidate();
    }

    // Turns the shown bitmap by the given degrees (negative is counter-clockwise).
    public boolean rotateImage(int degrees) {
        if (bitmap == null) {
            return false;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
        return true;
    }

    // The frame goes back to the centre of the image, a tenth in from each side (at the fixed ratio, if one is set).
    public void resetCropOverlay() {
        if (bitmap != null) {
            float availW = bitmap.getWidth() * (1 - 2 * DEFAULT_INSET);
            float availH = bitmap.getHeight() * (1 - 2 * DEFAULT_INSET);
            float w = availW, h = availH;
            if (fixedAspectRatio) {
                h = w * aspectY / aspectX;
                if (h > availH) {
                    h = availH;
                    w = h * aspectX / aspectY;
                }
            }
            float cx = bitmap.getWidth() / 2f, cy = bitmap.getHeight() / 2f;
            cropRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        } else {
            cropRect.setEmpty();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        imageToView.setScale(scale, scale);
        imageToView.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
        imageToView.invert(viewToImage);
        canvas.drawBitmap(bitmap, imageToView, null);
        if (overlayVisibility == View.VISIBLE) {
            RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF frame = new RectF(cropRect);
            imageToView.mapRect(image);
            imageToView.mapRect(frame);
            canvas.drawRect(image.left, image.top, image.right, frame.top, shadePaint);
            canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, shadePaint);
            canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, shadePaint);
            canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, shadePaint);
            canvas.drawRect(frame, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || overlayVisibility != View.VISIBLE) {
            return false;
        }
        float[] p = {event.getX(), event.getY()};
        viewToImage.mapPoints(p);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragged = pickHandle(event.getX(), event.getY());
                lastX = p[0];
                lastY = p[1];
                return dragged != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragged == MOVE) {
                    moveFrame(p[0] - lastX, p[1] - lastY);
                } else if (dragged != NONE) {
                    dragCorner(dragged, p[0], p[1]);
                }
                lastX = p[0];
                lastY = p[1];
                invalidate();
                return true;
            default:
                dragged = NONE;
                return true;
        }
    }

    // Corners are 0..3 (left-top, right-top, right-bottom, left-bottom); inside the frame moves it.
    private int pickHandle(float x, float y) {
        RectF frame = new RectF(cropRect);
        imageToView.mapRect(frame);
        float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top}, {frame.right, frame.bottom}, {frame.left, frame.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(x - corners[i][0]) <= touchRadius && Math.abs(y - corners[i][1]) <= touchRadius) {
                return i;
            }
        }
        return frame.contains(x, y) ? MOVE : NONE;
    }

    private void moveFrame(float dx, float dy) {
        dx = Math.max(-cropRect.left, Math.min(dx, bitmap.getWidth() - cropRect.right));
        dy = Math.max(-cropRect.top, Math.min(dy, bitmap.getHeight() - cropRect.bottom));
        cropRect.offset(dx, dy);
    }

    // The opposite corner stays put; at a fixed ratio the height follows the width.
    private void dragCorner(int corner, float x, float y) {
        float minSize = touchRadius * viewToImage.mapRadius(1f);
        float anchorX = (corner == 0 || corner == 3) ? cropRect.right : cropRect.left;
        float anchorY = (corner == 0 || corner == 1) ? cropRect.bottom : cropRect.top;
        float w = Math.max(minSize, Math.abs(Math.max(0, Math.min(x, bitmap.getWidth())) - anchorX));
        float h = Math.max(minSize, Math.abs(Math.max(0, Math.min(y, bitmap.getHeight())) - anchorY));
        float maxW = (corner == 0 || corner == 3) ? anchorX : bitmap.getWidth() - anchorX;
        float maxH = (corner == 0 || corner == 1) ? anchorY : bitmap.getHeight() - anchorY;
        w = Math.min(w, maxW);
        h = Math.min(h, maxH);
        if (fixedAspectRatio) {
            h = w * aspectY / aspectX;
            if (h > maxH) {
                h = maxH;
                w = h * aspectX / aspectY;
            }
        }
        float left = (corner == 0 || corner == 3) ? anchorX - w : anchorX;
        float top = (corner == 0 || corner == 1) ? anchorY - h : anchorY;
        cropRect.set(left, top, left + w, top + h);
    }
}
