// Stand-in for the AndroidSwipeLayout library, which no registry serves: only the members this app calls.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * A row that opens by a swipe to the left. Its last child is the surface; the child before it is
 * the bottom view, laid at the right edge (layout_gravity end) under the surface. Swiping drags the
 * surface aside to show the bottom view; on release the row opens fully when dragged past half
 * the bottom view's width, else closes. The bottom view is hidden while the row is closed.
 */
public class SwipeLayout extends FrameLayout {

    private static final long ANIMATION_DURATION = 200;

    private final int touchSlop;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * No XML attributes are read, so the library's drag_edge and show_mode settings are ignored
     * and every row opens to the left onto a bottom view at the right edge, whereas the library
     * takes the edge and mode from the layout.
     */
    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View bottom = getBottomView();
        if (bottom != null) {
            bottom.setVisibility(INVISIBLE);
        }
    }

    public void close(boolean smooth) {
        moveSurfaceTo(0, smooth);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View surface = getSurfaceView();
        View bottom = getBottomView();
        if (surface == null || bottom == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    float offset = Math.max(-bottom.getWidth(), Math.min(0, startOffset + event.getX() - downX));
                    surface.animate().cancel();
                    bottom.setVisibility(VISIBLE);
                    surface.setTranslationX(offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    boolean open = surface.getTranslationX() < -bottom.getWidth() / 2f;
                    moveSurfaceTo(open ? -bottom.getWidth() : 0, true);
                }
                return true;
            default:
                return true;
        }
    }

    private void startDrag(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        dragging = false;
        View surface = getSurfaceView();
        startOffset = surface == null ? 0 : surface.getTranslationX();
    }

    /**
     * Only the surface is translated while the bottom view stays where it was laid out, which
     * matches the library's LayDown mode; the library's default PullOut mode slides the bottom
     * view in together with the surface.
     */
    private void moveSurfaceTo(float offset, boolean smooth) {
        View surface = getSurfaceView();
        View bottom = getBottomView();
        if (surface == null) {
            return;
        }
        surface.animate().cancel();
        Runnable done = () -> {
            if (bottom != null) {
                bottom.setVisibility(offset == 0 ? INVISIBLE : VISIBLE);
            }
        };
        if (smooth) {
            if (bottom != null) {
                bottom.setVisibility(VISIBLE);
            }
            surface.animate().translationX(offset).setDuration(ANIMATION_DURATION).withEndAction(done).start();
        } else {
            surface.setTranslationX(offset);
            done.run();
        }
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(getChildCount() - 2);
    }
}
