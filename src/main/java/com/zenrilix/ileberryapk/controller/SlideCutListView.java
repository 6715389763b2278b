/*
 * Runs a swipe-to-remove gesture in dispatchTouchEvent, before ListView's own touch handling.
 * ACTION_DOWN records the start point and the row under the finger. The first move past the touch
 * slop decides the gesture: a mostly horizontal move becomes a slide, which cancels the list's
 * gesture and drags the row, while a vertical move marks a scroll and leaves the list alone until
 * release. On ACTION_UP, isRemove chooses between sliding the row off and calling the
 * RemoveListener, or animating the row back to place.
 */
package com.zenrilix.ileberryapk.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView whose rows can be swiped off to either side; the listener decides what a removal does.
 */
public class SlideCutListView extends ListView {

    /**
     * Fling threshold in pixels per second, the unit produced by computeCurrentVelocity(1000).
     */
    private static final int SNAP_VELOCITY = 600;
    private static final int SLIDE_DURATION = 200;

    private final int mTouchSlop;
    private RemoveListener mRemoveListener;
    private VelocityTracker mVelocityTracker;
    private View mItemView;
    private int mPosition;
    private int mDownX;
    private int mDownY;
    private boolean mSliding;
    private boolean mScrolling;

    public enum RemoveDirection {
        RIGHT, LEFT
    }

    public interface RemoveListener {
        void removeItem(RemoveDirection direction, int position);
    }

    public SlideCutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRemoveListener(RemoveListener removeListener) {
        mRemoveListener = removeListener;
    }

    /**
     * A row is removed when dragged beyond a third of the width, or flung in the drag's direction.
     */
    static boolean isRemove(int dx, int velocityX, int width) {
        // Example with width 900: the threshold is 300, so dx 320 removes the row. A dx of 100 at
        // velocity 800 also removes it, but dx 100 at velocity -800 does not, because the fling
        // runs against the drag.
        return Math.abs(dx) > width / 3
                || (Math.abs(velocityX) > SNAP_VELOCITY && (velocityX > 0) == (dx > 0));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mSliding = false;
                mScrolling = false;
                mPosition = pointToPosition(x, y);
                // pointToPosition gives an adapter position, while getChildAt counts only visible
                // children. Position 12 with first visible 10 is therefore child 2. A touch
                // outside any row leaves mItemView null, which disables sliding for the gesture.
                mItemView = mPosition == INVALID_POSITION ? null : getChildAt(mPosition - getFirstVisiblePosition());
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }
                mVelocityTracker.addMovement(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mItemView == null) {
                    break;
                }
                mVelocityTracker.addMovement(ev);
                int dx = x - mDownX;
                int dy = y - mDownY;
                // The direction is decided once per gesture. Once the gesture is a slide or a
                // scroll, later moves do not re-classify it.
                if (!mSliding && !mScrolling) {
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        mSliding = true;
                        // The list gets a cancel so it neither scrolls nor clicks the row.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    } else if (Math.abs(dy) > mTouchSlop) {
                        // After a vertical move past the slop, later sideways motion in the same
                        // gesture can no longer start a slide.
                        mScrolling = true;
                    }
                }
                if (mSliding) {
                    mItemView.setTranslationX(dx);
                    // Returning without calling super keeps these moves from the list, which has
                    // already received the cancel.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSliding) {
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    int upDx = x - mDownX;
                    // Only ACTION_UP can remove a row. A cancelled slide always springs back.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && isRemove(upDx, (int) mVelocityTracker.getXVelocity(), getWidth())) {
                        slideOut(mItemView, mPosition, upDx > 0 ? RemoveDirection.RIGHT : RemoveDirection.LEFT);
                    } else {
                        mItemView.animate().translationX(0).setDuration(SLIDE_DURATION);
                    }
                    mSliding = false;
                    mItemView = null;
                    // The slide is consumed here, so the list never sees this release.
                    return true;
                }
                // For a gesture that was not a slide, the row reference is dropped and the list
                // handles the release normally, for example as a click.
                mItemView = null;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void slideOut(final View itemView, final int position, final RemoveDirection direction) {
        // The row travels one full view width off screen in the swipe's direction.
        int toX = direction == RemoveDirection.RIGHT ? getWidth() : -getWidth();
        itemView.animate().translationX(toX).setDuration(SLIDE_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The row is put back before the listener runs; a row the listener keeps stays.
                itemView.setTranslationX(0);
                if (mRemoveListener != null) {
                    // position is the adapter position captured at touch-down, not the child
                    // index.
                    mRemoveListener.removeItem(direction, position);
                }
            }
        });
    }
}
