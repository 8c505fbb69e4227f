/*
 * Each test picks a selection tool, strokes in image pixels and counts the set pixels of
 * p.selection over the 16 x 16 grid, on the render thread through h.call. Undo goes straight to
 * the memento manager, to show that each selection change is one step and leaves the image as it
 * was.
 */
package com.zalnodor.pixly.tools;

import static com.zalnodor.pixly.tools.Canvas.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Input;
import com.zalnodor.pixly.Pixly.ToolDescript;
import org.junit.Test;

/** The selection tools of the Marquee submenu on a white 16 x 16 image. */
public class SelectionToolsTest {
	/**
	 * Scans all 256 pixels; 16 is the image size that run uses.
	 */
	static int selected(Canvas c) throws Exception {
		return c.h.call(() -> {
			int n = 0;
			for (int y = 0; y < 16; y++)
				for (int x = 0; x < 16; x++)
					if (c.p.selection.isPixelSet(x, y)) n++;
			return n;
		});
	}

	static boolean selected(Canvas c, int x, int y) throws Exception {
		return c.h.call(() -> c.p.selection.isPixelSet(x, y));
	}

	static void undo(Canvas c) throws Exception {
		c.on(() -> c.p.mementoManager.undoStep());
	}

	@Test
	public void rectangleSelectAndDeselect() throws Exception {
		run(c -> {
			c.pick(ToolDescript.MarqueeSelect);
			// Corners (2, 8) and (9, 3) are both inclusive: 8 columns x 6 rows = 48. The middle
			// point is only passed through.
			c.stroke(2, 8, 5, 5, 9, 3);
			assertEquals(48, selected(c));
			assertTrue(selected(c, 2, 8) && selected(c, 9, 3));
			c.pick(ToolDescript.MarqueeUnselect);
			c.stroke(4, 6, 6, 5);
			// Columns 4 to 6 x rows 5 to 6 removes 6 pixels: 48 - 6 = 42.
			assertEquals(42, selected(c));
			assertFalse(selected(c, 5, 5));
			undo(c);
			assertEquals(48, selected(c));
			assertEquals(256, c.count(WHITE));
		});
	}

	@Test
	public void magicWand() throws Exception {
		run(c -> {
			for (int y = 0; y < 16; y++) c.set(8, y, BLACK);
			c.pick(ToolDescript.MagicWand);
			c.tap(2, 2);
			// The left half, 8 x 16, stopping at the black column.
			assertEquals(128, selected(c));
			assertFalse(selected(c, 8, 2));
			assertEquals(16, c.count(BLACK));
			undo(c);
			assertEquals(0, selected(c));
		});
	}

	@Test
	public void selectionBrush() throws Exception {
		run(c -> {
			c.pick(ToolDescript.MarqueeBrush);
			c.size(3);
			c.stroke(3, 3, 8, 3);
			// A 3-wide brush dragged from (3, 3) to (8, 3) covers rows 2 to 4 and columns 2 to 9:
			// 3 x 8 = 24.
			assertEquals(24, selected(c));
			assertTrue(selected(c, 2, 2) && selected(c, 9, 4));
			undo(c);
			assertEquals(0, selected(c));
		});
	}

	@Test
	public void marqueeMovesTheSelection() throws Exception {
		run(c -> {
			for (int y = 4; y < 6; y++)
				for (int x = 4; x < 6; x++) c.set(x, y, BLACK);
			c.pick(ToolDescript.MarqueeSelect);
			c.stroke(3, 6, 6, 3);
			c.pick(ToolDescript.Marquee);
			assertEquals(ToolDescript.Marquee, c.p.currentTool);
			c.stroke(5, 5, 7.8f, 6.8f); // 3 right, 1 down
			assertEquals(4, c.shown(BLACK)); // shown moved, applied with 好
			Marquee m = (Marquee) c.p.tools[ToolDescript.Marquee.ordinal()];
			c.tapWidget(m.ok, .5f, .5f);
			c.key(Input.Keys.B); // leaving the tool puts the lifted pixels back into the layer
			for (int y = 5; y < 7; y++)
				for (int x = 7; x < 9; x++) assertEquals(BLACK, c.px(x, y));
			assertEquals(4, c.count(BLACK));
			// The selection moved with the pixels: columns 3 to 6 became 6 to 9, and rows 3 to 6
			// became 4 to 7.
			assertTrue(selected(c, 6, 4) && selected(c, 9, 7));
			assertFalse(selected(c, 3, 3));
			undo(c);
			assertEquals(BLACK, c.px(4, 4));
			assertEquals(4, c.count(BLACK));
		});
	}
}
