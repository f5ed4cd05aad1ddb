// Stand-in for the andexert Ripple library, which no registry serves: only the members lollipin calls.
package com.andexert.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import be.raldavex.dkvbelgium.R;

/**
 * A RelativeLayout that answers a tap with a ripple: a circle of rv_color (at rv_alpha) grows from
 * the touch point, or from the centre with rv_centered, for rv_rippleDuration ms, redrawn every
 * rv_framerate ms and kept rv_ripplePadding inside the view's edge. When it ends, the
 * RippleAnimationListener is told (lollipin checks the PIN then).
 */
public class RippleView extends RelativeLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int rippleAlpha;
    private final int frameRate;
    private final int duration;
    private final boolean centered;
    private final int ripplePadding;
    private RippleAnimationListener rippleAnimationListener;

    private float rippleX;
    private float rippleY;
    private int elapsed = -1;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            elapsed += frameRate;
            if (elapsed >= duration) {
                elapsed = -1;
                invalidate();
                if (rippleAnimationListener != null) {
                    rippleAnimationListener.onRippleAnimationEnd();
                }
            } else {
                invalidate();
                postDelayed(this, frameRate);
            }
        }
    };

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only these six attributes are read here, so the library's rv_type (double ripple or
        // rectangle) and rv_zoom settings have no effect in this stub, and every ripple is a
        // single circle that fades as it grows.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleView, defStyleAttr, 0);
        paint.setColor(a.getColor(R.styleable.RippleView_rv_color, Color.WHITE));
        rippleAlpha = a.getInteger(R.styleable.RippleView_rv_alpha, 90);
        frameRate = Math.max(1, a.getInteger(R.styleable.RippleView_rv_framerate, 10));
        duration = a.getInteger(R.styleable.RippleView_rv_rippleDuration, 400);
        centered = a.getBoolean(R.styleable.RippleView_rv_centered, false);
        ripplePadding = a.getDimensionPixelSize(R.styleable.RippleView_rv_ripplePadding, 0);
        a.recycle();
        setWillNotDraw(false);
    }

    public void setRippleAnimationListener(RippleAnimationListener rippleAnimationListener) {
        this.rippleAnimationListener = rippleAnimationListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isEnabled()) {
            rippleX = centered ? getWidth() / 2f : event.getX();
            rippleY = centered ? getHeight() / 2f : event.getY();
            removeCallbacks(frame);
            elapsed = 0;
            invalidate();
            postDelayed(frame, frameRate);
        }
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (elapsed < 0) {
            return;
        }
        float progress = Math.min(1f, elapsed / (float) duration);
        float maxRadius = Math.max(0, Math.max(getWidth(), getHeight()) / 2f - ripplePadding);
        paint.setAlpha(Math.round(rippleAlpha * (1 - progress)));
        canvas.drawCircle(rippleX, rippleY, maxRadius * progress, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        elapsed = -1;
        super.onDetachedFromWindow();
    }
}
