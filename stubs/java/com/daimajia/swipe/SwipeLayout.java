/*
 * Stand-in for the swipe-row library's SwipeLayout (not served by any registry). The first child
 * is the bottom view, laid at the end edge; the last child is the surface. Dragging the surface
 * sideways pulls the bottom view out beside it, so its buttons can be tapped; a drag back, or a
 * short drag, closes it again.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode { PullOut }

    private float downX;
    private float startOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** PullOut, the one mode the app uses, is how this layout always moves the bottom view. */
    public void setShowMode(ShowMode mode) {
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildAt(0);
    }

    private void setOffset(float offset) {
        float width = getBottomView().getWidth();
        offset = Math.max(-width, Math.min(0, offset));
        getSurfaceView().setTranslationX(offset);
        getBottomView().setTranslationX(width + offset);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setOffset(getSurfaceView().getTranslationX());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleTouch(ev) || super.onTouchEvent(ev);
    }

    private boolean handleTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startOffset = getSurfaceView().getTranslationX();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    setOffset(startOffset + dx);
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                boolean open = getSurfaceView().getTranslationX() < -getBottomView().getWidth() / 2f;
                setOffset(open ? -getBottomView().getWidth() : 0);
                return true;
        }
        return false;
    }
}
