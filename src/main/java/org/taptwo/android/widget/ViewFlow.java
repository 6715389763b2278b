/*
 * AdapterView that creates a child for every adapter item at once, lays the children side by side
 * one view-width apart, and pages by scrolling its own content. Touches run through handleTouch
 * from both onInterceptTouchEvent and onTouchEvent, which classify a drag as horizontal paging,
 * vertical movement reported to ViewYMoveProcessListener, or rest. On release, pageAfterSwipe
 * picks the target page and snapToScreen animates scrollX there and notifies ViewSwitchListener. A
 * DataSetObserver rebuilds every child whenever the adapter changes.
 */
package org.taptwo.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Horizontal pager over an adapter's views, one page per item, that also reports vertical drags.
 */
public class ViewFlow extends AdapterView<Adapter> {

    /**
     * Pixels per second, matching the velocity from computeCurrentVelocity(1000).
     */
    private static final int SNAP_VELOCITY = 1000;
    private static final int SNAP_DURATION = 300;
    /**
     * A gesture stays at rest until the touch slop is crossed. It then keeps its state until
     * ACTION_UP or ACTION_CANCEL returns it to rest.
     */
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING_X = 1;
    private static final int TOUCH_STATE_SCROLLING_Y = 2;

    private final int mTouchSlop;
    private Adapter mAdapter;
    /**
     * The page shown. At rest scrollX equals mCurrentIndex times the width.
     */
    private int mCurrentIndex;
    private boolean mSwitchable = true;
    private ViewSwitchListener mViewSwitchListener;
    private ViewYMoveProcessListener mViewYMoveProcessListener;
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mSnapAnimator;
    private int mTouchState = TOUCH_STATE_REST;
    private float mDownX;
    private float mDownY;
    /**
     * Horizontal scrolling moves by the change since the previous move, not since touch-down.
     */
    private float mLastMotionX;

    /**
     * Both a change and an invalidation rebuild every child from the adapter.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetViews();
        }

        @Override
        public void onInvalidated() {
            resetViews();
        }
    };

    public interface ViewSwitchListener {
        /**
         * Called when a swipe has made another page current.
         */
        void onSwitched(View view, int position);
    }

    public interface ViewYMoveProcessListener {
        /**
         * Called on every move of a vertical drag with the distance from touch-down, upwards
         * positive.
         */
        void onViewYMove(int moveY);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        setAdapter(adapter, 0);
    }

    public void setAdapter(Adapter adapter, int initialPosition) {
        // Unregistering the old adapter's observer stops its changes from rebuilding this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        // resetViews clamps this value to the child count, so initialPosition 5 with 3 items
        // becomes 2.
        mCurrentIndex = initialPosition;
        resetViews();
    }

    @Override
    public View getSelectedView() {
        // Children are added in adapter order, so the child index equals the adapter position.
        return getChildAt(mCurrentIndex);
    }

    /**
     * Shows the page at once, without calling the switch listener.
     */
    @Override
    public void setSelection(int position) {
        stopSnap();
        // clampIndex keeps the page in range: setSelection(-1) gives 0, and so does any position
        // when there are no children.
        mCurrentIndex = clampIndex(position);
        // Before the first layout the width is 0, so this scrolls to 0. onLayout later scrolls to
        // mCurrentIndex times the real width.
        scrollTo(mCurrentIndex * getWidth(), 0);
    }

    public void setOnViewSwitchListener(ViewSwitchListener listener) {
        mViewSwitchListener = listener;
    }

    public void setOnViewYMoveProcessListener(ViewYMoveProcessListener listener) {
        mViewYMoveProcessListener = listener;
    }

    /**
     * A sideways swipe switches pages only while switchable; vertical drags are reported either way.
     */
    public void setSwitchable(boolean switchable) {
        mSwitchable = switchable;
    }

    private void resetViews() {
        stopSnap();
        // The InLayout variants add and remove children without a layout request for each one. The
        // single requestLayout below covers them all.
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // No convert view is passed, so each rebuild makes a fresh view for every item.
                View child = mAdapter.getView(i, null, this);
                addViewInLayout(child, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
            }
        }
        mCurrentIndex = clampIndex(mCurrentIndex);
        requestLayout();
        invalidate();
    }

    private int clampIndex(int index) {
        // With no children, min gives -1 and max lifts the result to 0.
        return Math.max(0, Math.min(index, getChildCount() - 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Each child is measured at exactly the pager's width with the height spec passed through.
        // The pager's height is the tallest child, resolved against that spec.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, heightMeasureSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i covers i*width to (i+1)*width. At width 480, page 2 spans 960 to 1440.
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // The scroll is not moved during a drag or a snap animation. Otherwise it is realigned to
        // the current page, for example after the width changes.
        if (mTouchState != TOUCH_STATE_SCROLLING_X && (mSnapAnimator == null || !mSnapAnimator.isRunning())) {
            scrollTo(mCurrentIndex * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        handleTouch(ev);
        // Children still receive ACTION_DOWN and taps. The pager takes over the gesture only once
        // a drag has been classified.
        return mTouchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handleTouch(ev);
        // Always consuming keeps the rest of the gesture coming here when no child took
        // ACTION_DOWN.
        return true;
    }

    private void handleTouch(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN can arrive twice, through interception and then onTouchEvent when no
                // child takes it. Resetting everything here makes the repeat harmless.
                mVelocityTracker.clear();
                mVelocityTracker.addMovement(ev);
                mDownX = x;
                mDownY = y;
                mLastMotionX = x;
                mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_MOVE:
                mVelocityTracker.addMovement(ev);
                if (mTouchState == TOUCH_STATE_REST) {
                    mTouchState = touchStateFor(x - mDownX, y - mDownY);
                    if (mTouchState != TOUCH_STATE_REST) {
                        ViewParent parent = getParent();
                        if (parent != null) {
                            // Once a drag is classified, parent containers are kept from
                            // intercepting the rest of the gesture.
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                if (mTouchState == TOUCH_STATE_SCROLLING_X) {
                    stopSnap();
                    // The limit is the last page's left edge: with 3 pages at width 480 it is 960.
                    int maxScrollX = Math.max(0, (getChildCount() - 1) * getWidth());
                    // Moving the finger left raises scrollX. The result is clamped to
                    // 0..maxScrollX, so there is no overscroll past the first or last page.
                    scrollTo(Math.max(0, Math.min(getScrollX() + (int) (mLastMotionX - x), maxScrollX)), 0);
                } else if (mTouchState == TOUCH_STATE_SCROLLING_Y && mViewYMoveProcessListener != null) {
                    // Worked example: touch-down at y 500 and now at 420 gives 80.
                    mViewYMoveProcessListener.onViewYMove((int) (mDownY - y));
                }
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING_X) {
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    // At width 480 on page 1 with no fling, scrollX 700 gives (700 + 240) / 480 =
                    // 1, so the page stays. scrollX 730 gives 970 / 480 = 2.
                    snapToScreen(pageAfterSwipe(mCurrentIndex, getChildCount(), getScrollX(), getWidth(),
                            (int) mVelocityTracker.getXVelocity()));
                }
                mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == TOUCH_STATE_SCROLLING_X) {
                    // A cancelled drag snaps back to the current page.
                    snapToScreen(mCurrentIndex);
                }
                mTouchState = TOUCH_STATE_REST;
                break;
        }
    }

    /**
     * A drag past the touch slop is horizontal or vertical by its larger component; a horizontal
     * one is taken only while switchable.
     */
    private int touchStateFor(float dx, float dy) {
        // A horizontal drag while not switchable returns rest, so later moves are classified again
        // and may still become vertical. Equal components also stay at rest.
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            return mSwitchable ? TOUCH_STATE_SCROLLING_X : TOUCH_STATE_REST;
        }
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
            return TOUCH_STATE_SCROLLING_Y;
        }
        return TOUCH_STATE_REST;
    }

    /**
     * A fling moves one page in its direction; otherwise the page showing most wins.
     */
    static int pageAfterSwipe(int current, int count, int scrollX, int width, int velocityX) {
        // Positive velocity means the finger moves right, which goes to the previous page. At the
        // first or last page a fling falls through to the nearest-page rule.
        if (velocityX > SNAP_VELOCITY && current > 0) {
            return current - 1;
        }
        if (velocityX < -SNAP_VELOCITY && current < count - 1) {
            return current + 1;
        }
        // With width 0, before layout, the current page is kept.
        return width > 0 ? (scrollX + width / 2) / width : current;
    }

    private void snapToScreen(int whichScreen) {
        whichScreen = clampIndex(whichScreen);
        stopSnap();
        // Animates from the current scroll position. The update listener applies each frame's
        // value.
        mSnapAnimator = ValueAnimator.ofInt(getScrollX(), whichScreen * getWidth());
        mSnapAnimator.setDuration(SNAP_DURATION);
        mSnapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        mSnapAnimator.start();
        // The index and listener are updated when the animation starts, so the listener sees the
        // target page before the scroll finishes.
        if (whichScreen != mCurrentIndex) {
            mCurrentIndex = whichScreen;
            if (mViewSwitchListener != null) {
                mViewSwitchListener.onSwitched(getSelectedView(), mCurrentIndex);
            }
        }
    }

    private void stopSnap() {
        if (mSnapAnimator != null) {
            // Cancelling leaves scrollX wherever the animation had reached. Callers then scroll
            // directly or start a new snap.
            mSnapAnimator.cancel();
        }
    }
}
