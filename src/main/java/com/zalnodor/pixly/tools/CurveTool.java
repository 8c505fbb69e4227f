/*
 * Draws a cubic Bézier curve in three gestures, tracked by status: 1 while the first stroke places
 * start and end, 2 while placing the first control point, 3 while placing the second. A control
 * point that has not been placed sits at the midpoint of start and end, so the curve is a straight
 * line until then. Each change calls drawCurve, which redraws the whole curve as a preview.
 * Release in status 3 records a snapshot and writes the result, while undo or abort before that
 * discards or resets the preview.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;

public class CurveTool extends Tool {

	Color usingColor;

	int status = 0;
	Vector2 startPoint = new Vector2();
	Vector2 controlPoint1 = new Vector2();
	Vector2 controlPoint2 = new Vector2();
	Vector2 endPoint = new Vector2();
	int pixelsChanged = 0;
	/**
	 * A reused colour that passes the tool opacity as alpha to plotToolToTex.
	 */
	Color multiplier = new Color();

	Pixly pixly;

	public CurveTool(Pixly pixly) {
		this.pixly = pixly;
		icon = this.pixly.atlases.get("Toolbar").get("curve2");
	}

	@Override
	public void press(float x, float y, int type) {
		switch (status) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				// In status 2 both control points follow the touch, so the preview bends toward
				// one point until the second is placed on its own.
				controlPoint2.set(controlPoint1.set(x, y));
				drawCurve();
				return;
			case 3:
				controlPoint2.set(x, y);
				drawCurve();
				return;
		}

		switch (type) {
			case 1:
				usingColor = pixly.primaryColor;
				break;
			case 2:
				usingColor = pixly.secondaryColor;
				break;
		}

		// The counter adds up over all redraws of this curve, so changesMade stays true once any
		// preview has touched a pixel.
		pixelsChanged = 0;

		startPoint.set(x, y);
		endPoint.set(x, y);
		status = 1;
		// Example: start (2,4) and end (10,8) give control points at (6,6), which makes a straight
		// line.
		controlPoint1.set(endPoint).add(startPoint).scl(0.5f);
		controlPoint2.set(controlPoint1);
		drawCurve();
	}

	private void drawCurve() {
		pixly.read(pixly.getBackBuffer());
		// The tool buffer is cleared to the drawing colour with zero alpha before the whole curve
		// is plotted again.
		pixly.toolBuffer.begin();
		Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

		Pixly.prepareBrush();
		pixly.continuousBrushStart();
		// Returns flat x,y pairs, hence the loop steps by 2.
		IntArray points = PlottingUtil.plotCubicBezier((int) startPoint.x, (int) startPoint.y, (int) controlPoint1.x, (int) controlPoint1.y, (int) controlPoint2.x, (int) controlPoint2.y, (int) endPoint.x, (int) endPoint.y);
		for (int i = 0; i < points.size; i += 2) {
			int px = points.get(i);
			int py = points.get(i + 1);
			pixelsChanged += pixly.continuousBrushDraw(px, py, usingColor);
		}
		pixly.continuousBrushEnd();
		pixly.toolBuffer.end();
		pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));
	}

	@Override
	public void drag(float x, float y) {
		// A drag from idle starts the curve at that point and keeps usingColor from the last
		// press.
		if (status == 0) {
			startPoint.set(x, y);
			endPoint.set(x, y);
			status = 1;
			controlPoint1.set(endPoint).add(startPoint).scl(0.5f);
			controlPoint2.set(controlPoint1);
		}

		if (status == 1) {
			endPoint.set(x, y);
			controlPoint1.set(endPoint).add(startPoint).scl(0.5f);
			controlPoint2.set(controlPoint1);
		}

		if (status == 2) {
			controlPoint2.set(controlPoint1.set(x, y));
		}

		if (status == 3) {
			controlPoint2.set(x, y);
		}

		drawCurve();
	}

	@Override
	public void abort() {
		// Before the end point is placed, aborting drops the curve. After that, it puts the
		// first control point back at the midpoint, and the second too while the first is placed.
		if (status < 2) {
			pixly.read(pixly.getBackBuffer());
			status = 0;
		} else if (status == 2) {
			controlPoint2.set(controlPoint1.set(endPoint).add(startPoint).scl(0.5f));
			drawCurve();
		} else if (status == 3) {
			controlPoint1.set(endPoint).add(startPoint).scl(0.5f);
			drawCurve();
		}
	}

	@Override
	public void release(float x, float y) {
		if (status == 3) { // finish curve
			controlPoint2.set(x, y);
			drawCurve();
			status = 0;
			if (changesMade()) {
				pixly.changes = true;
				// The snapshot gets the frames entry for the current layer in the current frame;
				// for example frame 2, layerCount 3 and layer 1 give index 7.
				pixly.mementoManager.registerSnapshot(getName(), getIcon(), pixly.getBackBuffer(), pixly.frames.get(pixly.currentFrame * pixly.layerCount + pixly.currentLayer));
				pixly.write(pixly.getBackBuffer());
				if (pixly.frames.size > 1) {
					pixly.uploadFrameToFrameSheet();
				}
			}
		} else if (status == 2) { // place first control point
			controlPoint1.set(x, y);
			drawCurve();
			status = 3;
		} else if (status == 1) { // place end point
			endPoint.set(x, y);
			controlPoint1.set(endPoint).add(startPoint).scl(0.5f);
			drawCurve();
			status = 2;
		}
	}

	@Override
	public boolean allowUndo() {
		return status >= 2;
	}

	@Override
	public boolean undo() {
		// From status 2 on, the curve is not yet committed, so undo restores the back buffer and
		// returns to idle instead of using a snapshot.
		if (status >= 2) {
			pixly.read(pixly.getBackBuffer());
			status = 0;
			return true;
		}
		return false;
	}

	@Override
	public boolean changesMade() {
		return pixelsChanged > 0;
	}

	@Override
	public boolean isDoingComplexStuff() {
		return true;
	}

	@Override
	public String getName() {
		return "曲线";
	}
}
