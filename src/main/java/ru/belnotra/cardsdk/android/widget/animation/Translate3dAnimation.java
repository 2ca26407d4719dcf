/*
 * Slides a view from one offset to another and can turn it about the Y axis, with both motions
 * driven by a shared Configuration. initialize() turns the configured deltas into pixel offsets
 * and creates a Camera unless rotation is disabled. applyTransformation() then interpolates the
 * offset and the angle on each frame and builds the frame's matrix from them.
 */
package ru.belnotra.cardsdk.android.widget.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Translate3dAnimation extends Animation
{
	private Configuration mConfig;

	private float mFromXDelta;
	private float mToXDelta;
	private float mFromYDelta;
	private float mToYDelta;

	private Camera mCamera;

	public Translate3dAnimation(Configuration config)
	{
		mConfig = config;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		float dx = mFromXDelta;
		float dy = mFromYDelta;

		// Linear interpolation: going from 0 to 100 at interpolated time 0.25 gives dx = 25. Equal
		// endpoints keep the start value.
		if (mFromXDelta != mToXDelta)
		{
			dx = mFromXDelta + ((mToXDelta - mFromXDelta) * interpolatedTime);
		}

		if (mFromYDelta != mToYDelta)
		{
			dy = mFromYDelta + ((mToYDelta - mFromYDelta) * interpolatedTime);
		}

		Matrix matrix = t.getMatrix();

		if (Build.VERSION.SDK_INT == 19)
		{
			t.setAlpha(0.999f);
		}

		if (mCamera != null)
		{
			float fromDegrees = mConfig.fromDegrees;

			float toDegrees = mConfig.toDegrees;

			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;

			mCamera.save();

			final float depthZ = 0.0f;

			mCamera.translate(0, 0, depthZ);

			mCamera.rotateY(degrees);

			// The camera's rotation is written into the transformation's matrix. The camera state
			// is saved before and restored after, so angles do not pile up across frames.
			mCamera.getMatrix(matrix);

			mCamera.restore();
		}

		float centerX = mConfig.centerX;
		float centerY = mConfig.centerY;

		// Shifting by minus the center first and back afterwards makes the rotation turn about the
		// configured center; the offset is then added on top.
		matrix.preTranslate(-centerX, -centerY);

		matrix.postTranslate(dx + centerX, dy + centerY);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);

		// Type 0 is Animation.ABSOLUTE, so the configured values are used as pixels unchanged.
		mFromXDelta = resolveSize(/* ABSOLUTE */0, mConfig.fromXDelta, width, parentWidth);
		mToXDelta = resolveSize(/* ABSOLUTE */0, mConfig.toXDelta, width, parentWidth);

		mFromYDelta = resolveSize(/* ABSOLUTE */0, mConfig.fromYDelta, height, parentHeight);
		mToYDelta = resolveSize(/* ABSOLUTE */0, mConfig.toYDelta, height, parentHeight);

		if (!mConfig.disableRotate)
		{
			mCamera = new Camera();
		}
	}

	public static final class Configuration
	{
		public float fromXDelta;
		public float toXDelta;
		public float fromYDelta;
		public float toYDelta;

		public float fromDegrees;
		public float toDegrees;

		public float centerX;
		public float centerY;
		
		public boolean disableRotate;
	}
}
