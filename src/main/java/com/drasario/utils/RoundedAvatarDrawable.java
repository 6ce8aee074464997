/*
 * Crops a bitmap to the oval of its bounds by painting an oval with a bitmap shader;
 * onBoundsChange rescales the shader to the new bounds, and draw fills that oval.
 */
package com.drasario.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to a circle (an oval if the bounds are not square), for avatars.
 */
public class RoundedAvatarDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint;
    private final RectF mRect = new RectF();

    public RoundedAvatarDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP repeats the edge pixels, though the matrix below maps the bitmap exactly onto the
        // bounds.
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRect.set(bounds);
        Matrix matrix = new Matrix();
        // FILL stretches each axis on its own: a 200x100 bitmap in 100x100 bounds is scaled 0.5
        // across and 1 down.
        matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mRect, Matrix.ScaleToFit.FILL);
        mPaint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        // Pixels outside the oval are left undrawn.
        canvas.drawOval(mRect, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the oval stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
