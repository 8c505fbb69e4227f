/*
 * Each test selects a drawing tool, sets its options on the tool object in p.tools, drags or taps
 * in image pixels and checks pixels of the 16 x 16 image. Tools that need several strokes keep the
 * shape pending, seen as an all-white document, until the last point is given.
 */
package com.zalnodor.pixly.tools;

import static com.zalnodor.pixly.tools.Canvas.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Input;
import com.zalnodor.pixly.Pixly.ToolDescript;
import org.junit.Test;

/** Lines, curves and shapes on a white 16 x 16 image, black primary colour, brush size 1. */
public class ShapeToolsTest {
	/**
	 * L selects the line tool by key; size and mode are then set on that current tool.
	 */
	static Line line(Canvas c, Line.Mode mode) throws Exception {
		c.key(Input.Keys.L);
		c.size(1);
		Line l = (Line) c.p.tools[ToolDescript.线.ordinal()];
		l.mode = mode;
		return l;
	}

	@Test
	public void lineFree() throws Exception {
		run(c -> {
			Line l = line(c, Line.Mode.Free);
			// Only the press and release points count: (1, 1) to (11, 5) is 10 across and 4 down,
			// so max(10, 4) + 1 = 11 pixels, and len agrees.
			c.stroke(1, 1, 6, 9, 11, 5);
			assertEquals(BLACK, c.px(1, 1));
			assertEquals(BLACK, c.px(11, 5));
			assertEquals(11, c.count(BLACK));
			assertEquals(11, l.len, 0); // the length readout
			c.undoTo(WHITE);
		});
	}

	@Test
	public void lineIntegerSlope() throws Exception {
		run(c -> {
			line(c, Line.Mode.IntegerTan);
			c.stroke(0, 0, 7, 5); // 7:5 becomes 1:1
			// The 1:1 line stops at (6, 6), which makes 7 pixels.
			for (int i = 0; i <= 6; i++) assertEquals(BLACK, c.px(i, i));
			assertEquals(7, c.count(BLACK));
		});
	}

	@Test
	public void lineSnapsTo15Degrees() throws Exception {
		run(c -> {
			line(c, Line.Mode.Snap15);
			c.stroke(0, 0, 10, 2); // 11.3 degrees becomes 15
			// 10 x tan 15° = 2.68, drawn at row 3; the line has 11 pixels, one per column.
			assertEquals(BLACK, c.px(10, 3));
			assertEquals(WHITE, c.px(10, 2));
			assertEquals(11, c.count(BLACK));
		});
	}

	@Test
	public void arc() throws Exception {
		run(c -> {
			c.pick(ToolDescript.弧线);
			c.stroke(2, 10, 12, 10); // the end points
			c.on(() -> c.p.mementoManager.undoStep()); // undo drops a pending arc
			// shown also counts the uncommitted preview, so 256 means nothing is pending.
			assertEquals(256, c.shown(WHITE));
			c.stroke(2, 10, 12, 10);
			c.tap(7, 2); // the control point
			assertEquals(BLACK, c.px(7, 6));
			// The arc bows toward the control point, leaving the middle of the chord white.
			assertEquals(WHITE, c.px(7, 10));
			assertEquals(BLACK, c.px(2, 10));
			assertEquals(BLACK, c.px(12, 10));
			c.undoTo(WHITE);
		});
	}

	@Test
	public void bezierCurve() throws Exception {
		run(c -> {
			c.pick(ToolDescript.曲线);
			c.stroke(2, 10, 12, 10);
			c.tap(2, 2);
			assertEquals(256, c.count(WHITE)); // nothing is committed before the second control point
			c.tap(12, 2);
			// As a cubic Bézier, the midpoint is ((2 + 6 + 36 + 12) / 8, (10 + 6 + 6 + 10) / 8) =
			// (7, 4).
			assertEquals(BLACK, c.px(7, 4));
			assertEquals(WHITE, c.px(7, 10));
			assertEquals(BLACK, c.px(12, 10));
			c.undoTo(WHITE);
		});
	}

	static RectangleTool rectangle(Canvas c) throws Exception {
		c.pick(ToolDescript.矩形);
		c.size(1);
		return (RectangleTool) c.p.tools[ToolDescript.矩形.ordinal()];
	}

	@Test
	public void rectangleOutline() throws Exception {
		run(c -> {
			rectangle(c);
			c.stroke(2, 2, 10, 8);
			// (2, 2) to (10, 8) spans 9 x 7, so the outline is 2 x 9 + 2 x 5 = 28 pixels.
			assertEquals(28, c.count(BLACK));
			assertEquals(BLACK, c.px(10, 8));
			assertEquals(WHITE, c.px(5, 5));
			c.undoTo(WHITE);
		});
	}

	@Test
	public void rectangleFilled() throws Exception {
		run(c -> {
			rectangle(c).filled = true;
			c.stroke(2, 2, 10, 8);
			// 9 x 7 = 63.
			assertEquals(63, c.count(BLACK));
		});
	}

	@Test
	public void rectangleSquare() throws Exception {
		run(c -> {
			rectangle(c).square = true;
			c.stroke(2, 2, 10, 5);
			// The box is forced to 9 x 9 from (2, 2), reaching (10, 10), and its outline is 4 x 9
			// - 4 = 32 pixels.
			assertEquals(32, c.count(BLACK));
			assertEquals(BLACK, c.px(10, 10));
		});
	}

	static Circle circle(Canvas c) throws Exception {
		c.pick(ToolDescript.圆);
		c.size(1);
		return (Circle) c.p.tools[ToolDescript.圆.ordinal()];
	}

	@Test
	public void circle() throws Exception {
		run(c -> {
			circle(c);
			c.stroke(2, 2, 12, 12);
			// The circle in the box from 2 to 12 touches the middle of each side.
			for (int[] q : new int[][] { { 7, 2 }, { 2, 7 }, { 12, 7 }, { 7, 12 } }) assertEquals(BLACK, c.px(q[0], q[1]));
			assertEquals(WHITE, c.px(7, 7));
			assertEquals(WHITE, c.px(2, 2));
			c.undoTo(WHITE);
		});
	}

	@Test
	public void circleFilledAndForced() throws Exception {
		run(c -> {
			Circle t = circle(c);
			t.filled = true;
			t.square = true;
			c.stroke(2, 2, 12, 6); // the box becomes 10 x 10
			assertEquals(BLACK, c.px(7, 7));
			assertEquals(BLACK, c.px(7, 12));
			assertEquals(WHITE, c.px(2, 2));
		});
	}

	@Test
	public void rotatableEllipse() throws Exception {
		run(c -> {
			c.pick(ToolDescript.椭圆);
			c.size(1);
			c.stroke(2, 2, 12, 12); // the box: a circle, not yet committed
			assertEquals(256, c.count(WHITE));
			float squash = 180 / (c.p.currentZoom * c.p.settings.pixelAR.x); // half of min(width, height) / 2 on screen: half as tall
			// A horizontal drag from the centre squashes the circle; halving a radius of 5 puts
			// the top near row 7 - 2.5.
			c.stroke(7, 7, 7 + squash, 7);
			assertEquals(WHITE, c.px(7, 2));
			assertEquals(BLACK, c.px(2, 7));
			assertEquals(BLACK, c.px(12, 7));
			int top = 0;
			while (c.px(7, top) != BLACK) top++;
			assertTrue(top >= 4 && top <= 5);
			c.undoTo(WHITE);
		});
	}

	@Test
	public void polygon() throws Exception {
		run(c -> {
			c.pick(ToolDescript.多边形工具);
			c.size(1);
			c.tap(2, 2);
			c.tap(12, 2);
			c.tap(7, 12);
			// Three vertices leave the polygon pending.
			assertEquals(256, c.count(WHITE));
			c.tap(2, 2); // the first vertex closes and fills it
			assertEquals(BLACK, c.px(7, 6));
			assertEquals(BLACK, c.px(12, 2));
			assertEquals(BLACK, c.px(7, 12));
			// At row 8, the left edge from (2, 2) to (7, 12) lies at x = 5, so (2, 8) is outside.
			assertEquals(WHITE, c.px(2, 8));
			c.undoTo(WHITE);
		});
	}
}
