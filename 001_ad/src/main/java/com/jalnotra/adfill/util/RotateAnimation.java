/*
 * Animates a view turning about its vertical axis while it moves along Z. RotateListener chains a
 * second turn: when the animation it listens to ends, it puts its bitmap into the view's ICONID
 * image and starts a 90 to 180 degree turn about the view's centre.
 */
package com.jalnotra.adfill.util;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.jalnotra.adfill.ad.KyAdBaseView;

/**
 * 绕 Y 轴的 3D 翻转.
 */
public class RotateAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;
    private Camera camera;

    public RotateAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ,
            boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here, so applyTransformation depends on the framework calling
        // initialize first.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        camera.save();
        // With reverse the depth grows from 0 to depthZ; without it the depth shrinks from depthZ
        // to 0, for example 410 at the start and 205 halfway.
        camera.translate(0.0f, 0.0f, depthZ * (reverse ? interpolatedTime : 1.0f - interpolatedTime));
        // The angle is linear in the interpolated time, so a turn from 90 to 180 gives 135 at 0.5.
        camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // The pre and post translations move the pivot from the top-left corner to (centerX,
        // centerY).
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    /**
     * 转到 90 度后换上第二张图, 再转到 180 度.
     */
    public static class RotateListener implements AnimationListener {
        private final View view;
        private final Bitmap bitmap;

        public RotateListener(View view, Bitmap bitmap) {
            this.view = view;
            this.bitmap = bitmap;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // If there is no ICONID child, the picture is left unchanged but the second turn still
            // runs.
            ImageView image = (ImageView) view.findViewById(KyAdBaseView.ICONID);
            if (image != null) {
                image.setImageBitmap(bitmap);
            }
            // Starting at 90 degrees, where the view is edge-on, hides the picture change. Because
            // reverse is false, the depth of 410 eases back to 0.
            RotateAnimation rotation = new RotateAnimation(90.0f, 180.0f, view.getWidth() / 2.0f,
                    view.getHeight() / 2.0f, 410.0f, false);
            rotation.setDuration(400);
            // setFillAfter keeps the final 180 degree state after the 400 ms run instead of
            // snapping back.
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            view.startAnimation(rotation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
