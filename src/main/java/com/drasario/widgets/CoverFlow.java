package com.drasario.widgets;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery that turns the side items away from the viewer and pushes them back, so the centred
 * item faces front.
 */
public class CoverFlow extends Gallery {
    private static final int MAX_ROTATION_ANGLE = 60;
    private static final int MAX_ZOOM = -120;
    private final Camera mCamera = new Camera();

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int childWidth = child.getWidth();
        if (childWidth == 0) {
            return false;
        }
        int centre = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
        int childCentre = child.getLeft() + childWidth / 2;
        // -1 at one item's width left of the centre, +1 one item right of it, capped beyond.
        float offset = Math.max(-1f, Math.min(1f, (float) (centre - childCentre) / childWidth));

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        mCamera.save();
        mCamera.translate(0f, 0f, -MAX_ZOOM * Math.abs(offset));
        mCamera.rotateY(offset * MAX_ROTATION_ANGLE);
        Matrix matrix = t.getMatrix();
        mCamera.getMatrix(matrix);
        mCamera.restore();
        matrix.preTranslate(-childWidth / 2f, -child.getHeight() / 2f);
        matrix.postTranslate(childWidth / 2f, child.getHeight() / 2f);
        return true;
    }
}
