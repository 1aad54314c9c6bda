/*
 * A 250ms linear animation that flips from one view to another around the vertical axis through
 * the view centre. During the first half the rotation runs from 0 to 90 degrees. From the midpoint
 * it runs from -90 to 0, while the second view is brought to front and shown and the first is
 * hidden. The camera is pushed back in proportion to the angle, and the views are briefly rescaled
 * at the very start and end. swapViews exchanges the two roles so the same animation can flip
 * back.
 */
package com.quavovo.hsing.views;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private Camera camera;

    private View firstView;
    private View secondView;

    private float centerX;
    private float centerY;

    public FlipAnimation(View firstView, View secondView) {
        this.firstView = firstView;
        this.secondView = secondView;

        setDuration(250);
        setFillAfter(false);
        setInterpolator(new LinearInterpolator());
    }
    
    public void swapViews() {
    	View view = secondView;
    	secondView = firstView;
    	firstView = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // The two PI factors cancel, so degree is 180 times the elapsed fraction; e.g. 0.25 gives
        // 45.
        float degree = (float) (Math.PI * interpolatedTime * 180 / Math.PI);
        if (interpolatedTime <= 0.05f) {
        	float ratio = 1f - interpolatedTime;
        	firstView.setScaleX(ratio);
        	firstView.setScaleY(ratio);
        	secondView.setScaleX(ratio);
        	secondView.setScaleY(ratio);
        }
        if (interpolatedTime >= 0.5f) {
            // From here degree runs from -90 at 0.5 to 0 at 1, so the second view turns in from
            // edge-on to facing forward.
            degree -= 180;
            secondView.bringToFront();
            secondView.getParent().requestLayout();
            ((View) secondView.getParent()).invalidate();

            firstView.setVisibility(View.GONE);
            secondView.setVisibility(View.VISIBLE);
        }
        // Near the end, the scale follows the elapsed fraction, from 0.95 up to 1.
        if (interpolatedTime >= 0.95f) {
        	firstView.setScaleX(interpolatedTime);
        	firstView.setScaleY(interpolatedTime);
        	secondView.setScaleX(interpolatedTime);
        	secondView.setScaleY(interpolatedTime);
        }
        Matrix matrix = transformation.getMatrix();

        camera.save();
        // The depth grows with the angle, e.g. 90 degrees pushes the view 180 units back at the
        // midpoint.
        camera.translate(0, 0, Math.abs(degree) * 2);
        camera.getMatrix(matrix);
        camera.rotateY(degree);
        camera.getMatrix(matrix);
        camera.restore();

        // The pre and post translation make the rotation pivot on the centre set in initialize.
        matrix.preTranslate(-this.centerX, -this.centerY);
        matrix.postTranslate(this.centerX, this.centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        // Integer division: a width of 101 gives a centre of 50. The camera is created here, so
        // applyTransformation depends on initialize having run first.
        this.centerX = width / 2;
        this.centerY = height / 2;
        this.camera = new Camera();
    }
}
