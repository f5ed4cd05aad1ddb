// Stand-in for the Android Image Cropper library, which no registry serves: only the members this app calls.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Shows a bitmap fitted and centred, with a crop rectangle over it (in the bitmap's pixels; the
 * whole image when a bitmap is set). Dragging moves the rectangle's nearest corner;
 * getCroppedImage cuts the rectangle out of the bitmap.
 */
public class CropImageView extends FrameLayout {

    private static final int MIN_CROP_SIZE = 10;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private final Rect cropRect = new Rect();
    /**
     * The corner being dragged: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
     */
    private int draggedCorner = -1;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        shadePaint.setColor(Color.argb(128, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap == null) {
            cropRect.setEmpty();
        } else {
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    public Rect getCropRect() {
        return new Rect(cropRect);
    }

    /**
     * The rectangle is kept inside the bitmap.
     */
    public void setCropRect(Rect rect) {
        if (bitmap == null) {
            return;
        }
        cropRect.set(rect);
        if (!cropRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    /**
     * The part of the bitmap inside the crop rectangle, or null without a bitmap.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null || cropRect.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF image = imageBounds();
        canvas.drawBitmap(bitmap, null, image, bitmapPaint);
        RectF crop = toView(cropRect, image);
        canvas.drawRect(image.left, image.top, image.right, crop.top, shadePaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, shadePaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, shadePaint);
        canvas.drawRect(crop, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        RectF image = imageBounds();
        float scale = image.width() / bitmap.getWidth();
        int x = Math.round((event.getX() - image.left) / scale);
        int y = Math.round((event.getY() - image.top) / scale);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedCorner = nearestCorner(x, y);
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveCorner(draggedCorner, Math.max(0, Math.min(bitmap.getWidth(), x)), Math.max(0, Math.min(bitmap.getHeight(), y)));
                invalidate();
                return true;
            default:
                draggedCorner = -1;
                return true;
        }
    }

    private int nearestCorner(int x, int y) {
        int[][] corners = {
                {cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
        int nearest = 0;
        long best = Long.MAX_VALUE;
        for (int i = 0; i < corners.length; i++) {
            long dx = corners[i][0] - x;
            long dy = corners[i][1] - y;
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                nearest = i;
            }
        }
        return nearest;
    }

    private void moveCorner(int corner, int x, int y) {
        if (corner == 0 || corner == 3) {
            cropRect.left = Math.min(x, cropRect.right - MIN_CROP_SIZE);
        } else if (corner == 1 || corner == 2) {
            cropRect.right = Math.max(x, cropRect.left + MIN_CROP_SIZE);
        }
        if (corner == 0 || corner == 1) {
            cropRect.top = Math.min(y, cropRect.bottom - MIN_CROP_SIZE);
        } else if (corner == 2 || corner == 3) {
            cropRect.bottom = Math.max(y, cropRect.top + MIN_CROP_SIZE);
        }
        cropRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Where the bitmap is drawn: as large as the padded view allows, keeping its proportions.
     */
    private RectF imageBounds() {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        float left = getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2;
        float top = getPaddingTop() + (height - bitmap.getHeight() * scale) / 2;
        return new RectF(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
    }

    private RectF toView(Rect rect, RectF image) {
        float scale = image.width() / bitmap.getWidth();
        return new RectF(image.left + rect.left * scale, image.top + rect.top * scale,
                image.left + rect.right * scale, image.bottom - (bitmap.getHeight() - rect.bottom) * scale);
    }
}
