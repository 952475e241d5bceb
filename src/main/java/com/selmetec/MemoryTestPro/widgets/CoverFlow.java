/*
 * A Gallery whose items turn about their own vertical axis by an angle proportional to their
 * distance from the centre. One Camera is reused for every child it transforms.
 */
package com.selmetec.MemoryTestPro.widgets;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery that tilts the items beside the centre one about their vertical axis, more the further
 * they are from the centre, up to MAX_ROTATION degrees.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

	private static final int MAX_ROTATION = 60;

	private final Camera camera = new Camera();

	public CoverFlow(Context context) {
		super(context);
		// Without this, Gallery never calls getChildStaticTransformation, and no item would tilt.
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int centre = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		int childCentre = child.getLeft() + child.getWidth() / 2;
		int childWidth = child.getWidth();

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		float rotation = 0;
		if (childWidth > 0 && childCentre != centre) {
			// The angle is the offset in child widths times 60. With centre 100 and a 100-wide
			// child centred at 150: (100 − 150) / 100 × 60 = −30 degrees. A child more than one
			// width away is clamped to ±60.
			rotation = ((float) (centre - childCentre) / childWidth) * MAX_ROTATION;
			if (rotation > MAX_ROTATION)
				rotation = MAX_ROTATION;
			else if (rotation < -MAX_ROTATION)
				rotation = -MAX_ROTATION;
		}

		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(rotation);
		camera.getMatrix(matrix);
		camera.restore();
		int halfWidth = childWidth / 2;
		int halfHeight = child.getHeight() / 2;
		// Makes the rotation happen about the child's middle instead of its top-left corner.
		matrix.preTranslate(-halfWidth, -halfHeight);
		matrix.postTranslate(halfWidth, halfHeight);
		return true;
	}
}
