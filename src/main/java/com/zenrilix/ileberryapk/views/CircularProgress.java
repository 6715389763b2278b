/*
 * Draws a 270-degree stroked arc whose start angle follows the animation clock, one full turn per
 * second, and asks for another frame after every draw. The stroke width comes from the borderWidth
 * attribute. onSizeChanged fits the arc's bounds inside the padding.
 */
package com.zenrilix.ileberryapk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.zenrilix.ileberryapk.R;

/**
 * Indeterminate spinner: an arc that turns while the view is shown.
 */
public class CircularProgress extends View {

    private static final int SWEEP_ANGLE = 270;
    private static final int ROTATION_MILLIS = 1000;
    private static final int DEFAULT_BORDER_WIDTH_DP = 3;
    private static final int ARC_COLOR = 0xFF33B5E5;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgress);
        // getDimension returns pixels. The 3dp default is converted by screen density, so at
        // density 2 it is 6px.
        float borderWidth = a.getDimension(R.styleable.CircularProgress_borderWidth,
                DEFAULT_BORDER_WIDTH_DP * getResources().getDisplayMetrics().density);
        a.recycle();

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(borderWidth);
        mPaint.setColor(ARC_COLOR);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bounds are inset by half the stroke because the stroke straddles the arc. A 6px
        // stroke in a 100x100 view with no padding gives bounds 3..97.
        float inset = mPaint.getStrokeWidth() / 2f;
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                w - getPaddingRight() - inset, h - getPaddingBottom() - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The angle comes from the clock rather than a frame counter, so speed does not depend on
        // frame rate. A time ending in 250 ms gives 250 * 360 / 1000 = 90 degrees.
        float startAngle = (AnimationUtils.currentAnimationTimeMillis() % ROTATION_MILLIS) * 360f / ROTATION_MILLIS;
        canvas.drawArc(mBounds, startAngle, SWEEP_ANGLE, false, mPaint);
        // A hidden view is not drawn, so the next frame is only asked for while the spinner shows.
        postInvalidateOnAnimation();
    }
}
