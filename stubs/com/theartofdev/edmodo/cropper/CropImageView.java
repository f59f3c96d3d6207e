/*
 * Stand-in for the crop view of the Android Image Cropper library (com.theartofdev.edmodo),
 * which no registry here serves. Only what the app calls: inflation from a layout,
 * setImageBitmap and getCroppedImage. The bitmap is shown fitted in the view with a crop window
 * over it, which starts as the whole picture; a drag near a corner moves that corner, a drag
 * inside moves the window, and the window stays within the picture.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    private static final int NONE = -1, MOVE = 4;
    private static final float MIN_SIZE = 8f;

    private Bitmap bitmap;
    /** The crop window, in the bitmap's own pixels. */
    private final RectF window = new RectF();
    private final Matrix toView = new Matrix();
    private final Matrix toBitmap = new Matrix();
    private final Paint border = new Paint();
    private int handle = NONE;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        border.setColor(Color.WHITE);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) window.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    /** A new bitmap of the picture's pixels under the crop window. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        Rect r = new Rect();
        window.round(r);
        Bitmap cropped = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(bitmap, -r.left, -r.top, null);
        return cropped;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        fit();
        canvas.drawBitmap(bitmap, toView, null);
        RectF shown = new RectF();
        toView.mapRect(shown, window);
        canvas.drawRect(shown, border);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        fit();
        float[] p = {event.getX(), event.getY()};
        toBitmap.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handle = handleAt(p[0], p[1], toBitmap.mapRadius(24 * getResources().getDisplayMetrics().density));
                break;
            case MotionEvent.ACTION_MOVE:
                drag(p[0] - lastX, p[1] - lastY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle = NONE;
                break;
        }
        lastX = p[0];
        lastY = p[1];
        return handle != NONE;
    }

    private void fit() {
        toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        toView.invert(toBitmap);
    }

    /** Corners 0..3 (left-top, right-top, right-bottom, left-bottom), MOVE inside, else NONE. */
    private int handleAt(float x, float y, float reach) {
        float[][] corners = {{window.left, window.top}, {window.right, window.top},
                {window.right, window.bottom}, {window.left, window.bottom}};
        // Only corners and the inside act as handles here; the library also lets a drag near a
        // side move that side alone.
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(x - corners[i][0]) <= reach && Math.abs(y - corners[i][1]) <= reach) return i;
        }
        return window.contains(x, y) ? MOVE : NONE;
    }

    private void drag(float dx, float dy) {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        if (handle == MOVE) {
            dx = Math.max(-window.left, Math.min(w - window.right, dx));
            dy = Math.max(-window.top, Math.min(h - window.bottom, dy));
            window.offset(dx, dy);
            return;
        }
        if (handle == 0 || handle == 3) window.left = Math.max(0, Math.min(window.right - MIN_SIZE, window.left + dx));
        if (handle == 1 || handle == 2) window.right = Math.min(w, Math.max(window.left + MIN_SIZE, window.right + dx));
        if (handle == 0 || handle == 1) window.top = Math.max(0, Math.min(window.bottom - MIN_SIZE, window.top + dy));
        if (handle == 2 || handle == 3) window.bottom = Math.min(h, Math.max(window.top + MIN_SIZE, window.bottom + dy));
    }
}
