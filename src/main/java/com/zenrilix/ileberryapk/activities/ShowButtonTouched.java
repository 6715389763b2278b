/*
 * One shared touch listener halves a view's opacity when it is pressed and restores it on release
 * or cancel. setButtonFocusChanged attaches that listener to a view.
 */
package com.zenrilix.ileberryapk.activities;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a button while it is touched.
 */
public class ShowButtonTouched {

    private static final float ALPHA_TOUCHED = 0.5f;
    private static final float ALPHA_NORMAL = 1.0f;

    /**
     * A single stateless instance is shared by every view it is set on. Setting it replaces any
     * touch listener the view already had.
     */
    private static final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(ALPHA_TOUCHED);
                    break;
                case MotionEvent.ACTION_UP:
                // Cancel also restores full opacity, so a press that a parent takes over does not
                // leave the button dimmed.
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(ALPHA_NORMAL);
                    break;
                default:
                    break;
            }
            // false lets the view handle the event, so its click still fires.
            return false;
        }
    };

    public static void setButtonFocusChanged(View view) {
        view.setOnTouchListener(mTouchListener);
    }
}
