/*
 * Draws the view's drawable cropped to a circle, with an optional stroked ring around it. The
 * constructor reads the border width and colour from layout attributes into a stroke paint. Each
 * onDraw turns the current drawable into a bitmap through toBitmap. It then builds a shader matrix
 * that scales and centres that bitmap, fills a circle using the bitmap shader, and strokes the
 * ring just outside that circle.
 */
package com.zenrilix.ileberryapk.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenrilix.ileberryapk.R;

/**
 * ImageView that shows its picture cropped to a circle inside a border ring.
 */
public class CircleImageView extends ImageView {

    /**
     * Border width in pixels, 0 when the attribute is absent. It is subtracted from the radius so
     * the ring stays inside the view's bounds.
     */
    private final int mBorderWidth;
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
        int borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
        a.recycle();

        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setColor(borderColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = toBitmap(getDrawable());
        // The radius is half the shorter side minus the border. For a 200x120 view with a 4px
        // border it is 60 - 4 = 56. If the border uses up the whole half-side, nothing is drawn.
        float radius = Math.min(getWidth(), getHeight()) / 2f - mBorderWidth;
        if (bitmap == null || radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        // The picture is scaled so its shorter side fills the circle, and centred.
        float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Worked example: a 300x200 bitmap with radius 56 gets scale 112 / 200 = 0.56 and becomes
        // 168x112. In a 200x120 view it is shifted by (100 - 84, 60 - 56) = (16, 4), so its centre
        // lands on the circle's centre.
        mShaderMatrix.setScale(scale, scale);
        mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        // CLAMP repeats edge pixels outside the bitmap. Because the shorter side is scaled to the
        // diameter, the circle never reaches past the scaled picture.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mShaderMatrix);
        mBitmapPaint.setShader(shader);

        canvas.drawCircle(cx, cy, radius, mBitmapPaint);
        if (mBorderWidth > 0) {
            // A stroke straddles its path. Drawing at radius plus half the width puts the ring's
            // inner edge on the picture's edge and its outer edge at half the view's shorter side.
            canvas.drawCircle(cx, cy, radius + mBorderWidth / 2f, mBorderPaint);
        }
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is rendered into a new
     * ARGB_8888 bitmap on every call, sized by its intrinsic size, or by the view's size when it
     * reports none (for example -1). Returns null when neither gives a positive size.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set so that draw fills the whole new bitmap and not the drawable's
        // previous bounds.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
