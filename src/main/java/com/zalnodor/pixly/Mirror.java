package com.zalnodor.pixly;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

/**
 * A symmetry axis over the image, in image pixel coordinates (y up, origin at the bottom-left). The
 * axis runs along direction, which need not be normalised, and passes the image centre
 * (imageWidth / 2, imageHeight / 2) at distanceFromCenter pixels along its normal. Call
 * updateOffset after changing either.
 */
public class Mirror {
	public Vector2 direction;
	public float distanceFromCenter;
	public Color drawColor = new Color(0.9f, 0.3f, 0.4f, 1);

	/** Unit normal of the axis: direction turned 90 degrees counterclockwise, (-direction.y, direction.x), normalised. */
	public final Vector2 normal = new Vector2();
	/** The point of the axis nearest the image centre, relative to that centre: normal * distanceFromCenter. */
	public final Vector2 offset = new Vector2();

	private static final Vector3 tmp1 = new Vector3(), tmp2 = new Vector3();

	public Mirror(Vector2 direction, float distanceFromCenter) {
		this.direction = direction;
		this.distanceFromCenter = distanceFromCenter;
		updateOffset();
	}

	public void updateOffset() {
		normal.set(-direction.y, direction.x).nor();
		offset.set(normal).scl(distanceFromCenter);
	}

	/** Puts the screen position (y up) of the axis point nearest the centre in tmp1 and of the point one pixel along the axis in tmp2. */
	private void project(Pixly pixly, OrthographicCamera camera) {
		float x = pixly.imageWidth / 2f + offset.x, y = pixly.imageHeight / 2f + offset.y;
		camera.project(tmp1.set(x, y, 0));
		// The unit direction is the normal turned back clockwise.
		camera.project(tmp2.set(x + normal.y, y - normal.x, 0));
	}

	/** Screen distance from (screenX, screenY), y up, to the axis line. */
	public float distanceToPoint(float screenX, float screenY, Pixly pixly, OrthographicCamera camera) {
		project(pixly, camera);
		return Intersector.distanceLinePoint(tmp1.x, tmp1.y, tmp2.x, tmp2.y, screenX, screenY);
	}

	/** Draws the axis across the whole screen. */
	public void draw(Pixly pixly, ShapeRenderer shapes, OrthographicCamera camera, OrthographicCamera uicam) {
		project(pixly, camera);
		tmp2.sub(tmp1).nor();
		// Long enough to leave the screen both ways from wherever tmp1 lies.
		float length = Math.abs(tmp1.x) + Math.abs(tmp1.y) + uicam.viewportWidth + uicam.viewportHeight;
		shapes.setProjectionMatrix(uicam.combined);
		shapes.begin(ShapeRenderer.ShapeType.Filled);
		shapes.setColor(drawColor);
		shapes.rectLine(tmp1.x - tmp2.x * length, tmp1.y - tmp2.y * length, tmp1.x + tmp2.x * length,
			tmp1.y + tmp2.y * length, Util.dp2);
		shapes.end();
	}
}
