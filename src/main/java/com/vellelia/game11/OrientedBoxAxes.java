/*
 * Builds an oriented box from a local axis-aligned box and an optional world matrix. The center
 * takes the full transform, and each axis is an identity axis run through the matrix's 3x3 part.
 * Half-sizes stay in local units and the axes are not normalized, so matrix scale shows up as axis
 * length. copyFrom duplicates another box's values.
 */
package com.vellelia.game11;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

/**
 * Oriented bounding box with center, half-size, and world-space axes.
 */
public class OrientedBoxAxes
{
	Vector3 center = new Vector3();
	Vector3 halfSize = new Vector3();
	Vector3 axisX = new Vector3();
	Vector3 axisY = new Vector3();
	Vector3 axisZ = new Vector3();

	OrientedBoxAxes()
	{
		this.center.set(0, 0, 0);
		this.halfSize.set(0, 0, 0);
		this.axisX.set(1, 0, 0);
		this.axisY.set(0, 1, 0);
		this.axisZ.set(0, 0, 1);
	}

	/** Rebuilds OBB from local AABB + world transform. */
	void updateFromBox(BoundingBox localBox, Vector3 scale, Matrix4 mat)
	{
		this.center.set(localBox.getCenterX(), localBox.getCenterY(), localBox.getCenterZ());
		localBox.getDimensions(this.halfSize);
		// Example: a box from (0,0,0) to (2,4,6) gives center (1,2,3) and half-size (1,2,3).
		this.halfSize.scl(0.5f);
		// The axes are reset first so repeated calls don't compound earlier transforms; a null
		// matrix leaves them world-aligned and the center local.
		this.axisX.set(1, 0, 0);
		this.axisY.set(0, 1, 0);
		this.axisZ.set(0, 0, 1);

		if (mat != null)
		{
			// The center takes the whole transform, translation included.
			this.center.mul(mat);
			// Matrix4 is column-major, so these pick the rotation and scale part by row and
			// column.
			float m00 = mat.val[Matrix4.M00], m01 = mat.val[Matrix4.M01], m02 = mat.val[Matrix4.M02];
			float m10 = mat.val[Matrix4.M10], m11 = mat.val[Matrix4.M11], m12 = mat.val[Matrix4.M12];
			float m20 = mat.val[Matrix4.M20], m21 = mat.val[Matrix4.M21], m22 = mat.val[Matrix4.M22];

			// Since the axis starts as (1,0,0), this yields the matrix's first column (m00, m10,
			// m20).
			this.axisX.set(
				this.axisX.x * m00 + this.axisX.y * m01 + this.axisX.z * m02,
				this.axisX.x * m10 + this.axisX.y * m11 + this.axisX.z * m12,
				this.axisX.x * m20 + this.axisX.y * m21 + this.axisX.z * m22);

			this.axisY.set(
				this.axisY.x * m00 + this.axisY.y * m01 + this.axisY.z * m02,
				this.axisY.x * m10 + this.axisY.y * m11 + this.axisY.z * m12,
				this.axisY.x * m20 + this.axisY.y * m21 + this.axisY.z * m22);

			this.axisZ.set(
				this.axisZ.x * m00 + this.axisZ.y * m01 + this.axisZ.z * m02,
				this.axisZ.x * m10 + this.axisZ.y * m11 + this.axisZ.z * m12,
				this.axisZ.x * m20 + this.axisZ.y * m21 + this.axisZ.z * m22);
		}
	}

	/**
	 * Copies components only, so the two boxes share no vectors afterwards.
	 */
	void copyFrom(OrientedBoxAxes other)
	{
		this.center.set(other.center);
		this.halfSize.set(other.halfSize);
		this.axisX.set(other.axisX);
		this.axisY.set(other.axisY);
		this.axisZ.set(other.axisZ);
	}
}
