package com.zalnodor.pixly.tools;

import static com.zalnodor.pixly.tools.Canvas.*;
import static org.junit.Assert.*;

import com.zalnodor.pixly.Pixly.ToolDescript;
import org.junit.Test;

/** The isometric tools on a white 32 x 32 image, black primary colour, brush size 1. */
public class IsometricToolsTest {
	static Canvas iso(Canvas c, ToolDescript tool) throws Exception {
		c.pick(tool);
		c.size(1);
		return c;
	}

	/** Whether pixels (x0, y0) to (x1, y1), a row or a column, are all black. */
	static boolean black(Canvas c, int x0, int y0, int x1, int y1) throws Exception {
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				if (c.px(x, y) != BLACK) return false;
		return true;
	}

	@Test
	public void isometricLine() throws Exception {
		run(32, 32, false, c -> {
			iso(c, ToolDescript.IsometricLine).stroke(2, 20, 22, 10);
			for (int y = 10; y <= 20; y++) { // two pixels a row: 2:1
				int x = 2 + 2 * (20 - y);
				assertTrue(black(c, x, y, x + 1, y));
			}
			assertEquals(22, c.count(BLACK));
			c.undoTo(WHITE);
		});
	}

	@Test
	public void verticalPlane() throws Exception {
		run(32, 32, false, c -> {
			iso(c, ToolDescript.IsometricVPlane).stroke(4, 20, 14, 6);
			assertTrue(black(c, 4, 11, 4, 20) && black(c, 14, 7, 14, 15)); // upright sides
			assertTrue(black(c, 6, 19, 7, 19) && black(c, 11, 7, 12, 7)); // 2:1 top and bottom
			assertEquals(WHITE, c.px(9, 13));
			c.undoTo(WHITE);
		});
	}

	@Test
	public void horizontalPlane() throws Exception {
		run(32, 32, false, c -> {
			iso(c, ToolDescript.IsometricHPlane).stroke(4, 20, 14, 6);
			assertTrue(black(c, 4, 20, 7, 20) && black(c, 11, 6, 14, 6)); // flat runs
			assertTrue(black(c, 5, 17, 5, 18) && black(c, 13, 8, 13, 9)); // 1:2 sides
			assertEquals(WHITE, c.px(9, 13));
			c.undoTo(WHITE);
		});
	}

	@Test
	public void tile() throws Exception {
		run(32, 32, false, c -> {
			iso(c, ToolDescript.IsometricTile).stroke(4, 16, 14, 11); // the edge
			assertEquals(1024, c.count(WHITE));
			c.stroke(14, 11, 18, 15); // the depth commits it
			assertTrue(black(c, 5, 16, 5, 16) && black(c, 14, 11, 15, 11) && black(c, 20, 14, 20, 14) && black(c, 10, 19, 11, 19));
			assertEquals(WHITE, c.px(12, 15));
			c.undoTo(WHITE);
		});
	}

	@Test
	public void cube() throws Exception {
		run(32, 32, false, c -> {
			iso(c, ToolDescript.IsometricCube).stroke(4, 20, 14, 15); // the base edge
			c.stroke(14, 15, 18, 19); // the depth
			assertEquals(1024, c.count(WHITE));
			c.stroke(18, 19, 18, 10); // the height commits it
			assertTrue(black(c, 5, 11, 5, 20) && black(c, 15, 10, 15, 15) && black(c, 20, 9, 20, 17)); // upright edges
			assertTrue(black(c, 14, 6, 15, 6) && black(c, 10, 23, 11, 23)); // top and bottom corners
			c.undoTo(WHITE);
		});
	}

	/** With 填充 on, the plane, tile and cube fill inside their outlines. */
	@Test
	public void filled() throws Exception {
		run(32, 32, false, c -> {
			((IsometricPlane) c.p.tools[ToolDescript.IsometricHPlane.ordinal()]).filled = true;
			((IsometricTile) c.p.tools[ToolDescript.IsometricTile.ordinal()]).filled = true;
			((IsometricCube) c.p.tools[ToolDescript.IsometricCube.ordinal()]).filled = true;
			iso(c, ToolDescript.IsometricHPlane).stroke(4, 20, 14, 6);
			assertEquals(BLACK, c.px(9, 13));
			c.undoTo(WHITE);
			iso(c, ToolDescript.IsometricTile).stroke(4, 16, 14, 11);
			c.stroke(14, 11, 18, 15);
			assertEquals(BLACK, c.px(12, 15));
			c.undoTo(WHITE);
			iso(c, ToolDescript.IsometricCube).stroke(4, 20, 14, 15);
			c.stroke(14, 15, 18, 19);
			c.stroke(18, 19, 18, 10);
			assertEquals(BLACK, c.px(10, 15));
			c.undoTo(WHITE);
		});
	}
}
