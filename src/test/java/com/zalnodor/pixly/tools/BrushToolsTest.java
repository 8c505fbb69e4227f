/*
 * Checks the brush family of tools by running scripts on a canvas. Each script picks a tool by key
 * or toolbar, paints with taps, strokes or raw presses in image coordinates, then reads pixels or
 * counts colours as RGBA8888 ints. Several tests also check undo, mirrors, layers and brush size.
 * brushDialog opens the brush workspace, runs its taps and closes it. macro and slider find that
 * workspace's widgets.
 */
package com.zalnodor.pixly.tools;

import static com.zalnodor.pixly.tools.Canvas.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.zalnodor.pixly.Mirror;
import com.zalnodor.pixly.Pixly.ToolDescript;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.workspaces.BrushDialog;
import org.junit.Test;

/** The brush family on a white 16 x 16 image (32 x 32 for the brush dialog), black primary colour. */
public class BrushToolsTest {
	/**
	 * True for an opaque colour (alpha byte 0xff) that is neither white nor black, the blend a
	 * soft brush edge leaves; transparent pixels fail.
	 */
	static boolean grey(int rgba) {
		return rgba != WHITE && rgba != BLACK && (rgba & 0xff) == 0xff;
	}

	@Test
	public void brush() throws Exception {
		run(c -> {
			c.key(Input.Keys.B);
			c.stroke(2, 3, 6, 3, 6, 8);
			assertEquals(BLACK, c.px(2, 3));
			assertEquals(BLACK, c.px(4, 3));
			assertEquals(BLACK, c.px(6, 8));
			// The horizontal run x = 2..6 and the vertical run y = 3..8 share pixel (6, 3): 5 + 6
			// - 1 = 10 black, and 256 - 10 = 246 white.
			assertEquals(10, c.count(BLACK));
			assertEquals(246, c.count(WHITE));
			c.undoTo(WHITE);
		});
	}

	/** Opens the brush dialog (as the brush button of the colour dialog does), taps its widgets, closes it with a tap elsewhere. */
	static void brushDialog(Canvas c, Canvas.Script taps) throws Exception {
		BrushDialog d = c.p.brushWorkspace;
		// Opens the workspace directly by making it current and starting it.
		c.on(() -> { c.p.currentWorkspace = d; d.start(); });
		taps.run(c);
		// Taps at 1.5 button widths across the macro button's row, a spot on no widget; the null
		// check below shows that such a tap closes the dialog.
		c.tapWidget(macro(c), 1.5f, .5f); // beside the 宏观 button, on no widget
		assertNull(c.p.currentWorkspace);
	}

	static SimpleButton macro(Canvas c) {
		// Accepts any SimpleButton, so it depends on the lookup yielding the macro button.
		return child(c.p.brushWorkspace, SimpleButton.class, b -> true);
	}

	static VisualSlider slider(Canvas c, boolean size) {
		// Tells the two sliders apart by their text: the size slider's formatted value ends in
		// "px", the softness slider's does not.
		return child(c.p.brushWorkspace, VisualSlider.class, s -> s.callback.getFormattedValue(0).endsWith("px") == size);
	}

	@Test
	public void brushDialogSizeSoftnessMacro() throws Exception {
		run(32, 32, false, c -> {
			c.pick(ToolDescript.Brush);
			brushDialog(c, d -> {
				// Taps 8.2/63 along the size slider, which the assertion below pins at size 9.
				// Softness then goes to its start, a hard brush.
				d.tapWidget(slider(c, true), 8.2f / 63, .5f);
				d.tapWidget(slider(c, false), 0, .5f);
			});
			assertEquals(9, c.p.currentBrushSize);
			c.tap(8, 8); // hard: the whole disc is black
			// A size-9 disc at x = 8 reaches x = 4 but not x = 3.
			assertEquals(BLACK, c.px(4, 8));
			assertEquals(WHITE, c.px(3, 8));
			brushDialog(c, d -> d.tapWidget(slider(c, false), 1, .5f));
			c.tap(24, 8); // soft: the edge fades
			assertEquals(BLACK, c.px(24, 8));
			// (20, 8) lies 4 pixels from the centre, on the faded rim.
			assertTrue(grey(c.px(20, 8)));
			brushDialog(c, d -> {
				d.tapWidget(slider(c, true), 3.2f / 63, .5f);
				d.tapWidget(macro(c), .5f, .5f);
			});
			assertTrue(c.p.macroPixel);
			// Fills the aligned 4 x 4 cell holding (9, 25): x 8..11, y 24..27. So (12, 25) stays
			// white.
			c.tap(9, 25); // macro: the 4 x 4 cell holding the pixel
			for (int y = 24; y < 28; y++)
				for (int x = 8; x < 12; x++) assertEquals(BLACK, c.px(x, y));
			assertEquals(WHITE, c.px(12, 25));
		});
	}

	@Test
	public void halfOpacityBlends() throws Exception {
		run(c -> {
			c.pick(ToolDescript.Brush);
			c.on(() -> c.p.colorDialog.opacitySlider.callback.valueChanged(.5f));
			c.tap(4, 4);
			// Takes the top (red) byte. Black at half opacity over white gives about 127, within
			// 120..136.
			int grey = c.px(4, 4) >>> 24;
			assertTrue(grey > 120 && grey < 136);
		});
	}

	@Test
	public void mirroredByOneAxis() throws Exception {
		run(c -> {
			c.pick(ToolDescript.Brush);
			c.p.mirrors.add(new Mirror(new Vector2(0, 1), 0));
			c.stroke(2, 3, 3, 3);
			// Each pixel is mirrored to x = 15 - x, so 2 and 3 give 13 and 12: 4 black.
			assertEquals(BLACK, c.px(13, 3));
			assertEquals(BLACK, c.px(12, 3));
			assertEquals(4, c.count(BLACK));
		});
	}

	@Test
	public void mirroredByTwoAxes() throws Exception {
		run(c -> {
			c.pick(ToolDescript.Brush);
			c.p.mirrors.add(new Mirror(new Vector2(0, 1), 0));
			c.p.mirrors.add(new Mirror(new Vector2(1, 0), 0));
			c.tap(2, 3);
			// The second mirror also maps y to 15 - y, making four copies of one tap.
			for (int[] q : new int[][] { { 2, 3 }, { 13, 3 }, { 2, 12 }, { 13, 12 } }) assertEquals(BLACK, c.px(q[0], q[1]));
			assertEquals(4, c.count(BLACK));
		});
	}

	@Test
	public void altDragResizesTheBrush() throws Exception {
		run(c -> {
			c.pick(ToolDescript.Brush);
			int[] s = c.screen(8, 8);
			c.holding(Input.Keys.ALT_LEFT, () -> {
				c.p.touchDown(s[0], s[1], 0, Input.Buttons.LEFT);
				// Only the press and a drag of 5 × dp8 to the right happen with Alt held, giving
				// size 6.
				c.p.touchDragged(s[0] + Math.round(5 * Util.dp8), s[1], 0);
			});
			assertEquals(6, c.p.currentBrushSize);
			assertTrue(c.shown(WHITE) < 256); // the preview is on the canvas
			// The release comes after Alt is let go; the size stays and nothing is painted.
			c.on(() -> c.p.touchUp(s[0] + Math.round(5 * Util.dp8), s[1], 0, Input.Buttons.LEFT));
			assertEquals(6, c.p.currentBrushSize);
			assertEquals(256, c.count(WHITE));
			// The resize added no step to the undo history.
			assertEquals(0, c.p.mementoManager.getPosition());
		});
	}

	@Test
	public void rainbowBrush() throws Exception {
		run(c -> {
			c.key(Input.Keys.R);
			assertEquals(ToolDescript.彩虹笔刷, c.p.currentTool);
			c.size(1);
			c.stroke(2, 2, 9, 2);
			java.util.Set<Integer> colours = new java.util.HashSet<>();
			for (int x = 2; x <= 9; x++) colours.add(c.px(x, 2));
			// Eight pixels along the stroke carry more than four distinct colours.
			assertTrue(colours.size() > 4);
			assertFalse(colours.contains(WHITE));
			c.undoTo(WHITE);
		});
	}

	/** A tool picked from the toolbar mid-stroke (by a second finger) goes on with the stroke's colour. */
	@Test
	public void toolPickedMidStroke() throws Exception {
		run(c -> {
			c.on(() -> c.p.setSecondaryColor(1, 0, 0, 1));
			c.pick(ToolDescript.Brush);
			// A right-button press starts the stroke in the red secondary colour. The line tool is
			// picked while it is held, and the release at (8, 2) finishes a red line.
			c.down(2, 2, Input.Buttons.RIGHT);
			c.pick(ToolDescript.线);
			c.up(8, 2);
			for (int x = 2; x <= 8; x++) assertEquals(0xff0000ff, c.px(x, 2));
		});
	}

	@Test
	public void spray() throws Exception {
		run(c -> {
			c.pick(ToolDescript.Spray);
			c.size(7);
			c.down(8, 8, Input.Buttons.LEFT);
			for (int i = 0; i < 20; i++) c.drag(8, 8);
			c.up(8, 8);
			int black = c.count(BLACK);
			// Twenty drags at one point spray some, but not all, of the 7 x 7 square.
			assertTrue(black > 3 && black < 49);
			for (int y = 0; y < 16; y++)
				for (int x = 0; x < 16; x++)
					if (Math.abs(x - 8) > 4 || Math.abs(y - 8) > 4) assertEquals(WHITE, c.px(x, y));
			c.undoTo(WHITE);
		});
	}

	@Test
	public void patternStamp() throws Exception {
		run(c -> {
			c.pick(ToolDescript.Brush);
			c.size(8);
			c.tap(8, 8);
			int disc = c.count(BLACK);
			c.undoTo(WHITE);
			c.pick(ToolDescript.PatternStamp);
			c.size(8);
			c.tap(8, 8);
			int stamped = c.count(BLACK);
			c.undoTo(WHITE);
			((PatternStamp) c.p.tools[ToolDescript.PatternStamp.ordinal()]).invert = true;
			c.tap(8, 8);
			int inverted = c.count(BLACK);
			assertTrue(stamped > 0 && inverted > 0);
			// The stamp and its inverse split the plain disc of the same size between them.
			assertEquals(disc, stamped + inverted);
		});
	}

	@Test
	public void togglePen() throws Exception {
		run(c -> {
			c.pick(ToolDescript.切换);
			c.stroke(2, 2, 5, 2);
			assertEquals(4, c.count(BLACK));
			c.stroke(4, 2, 7, 2); // black pixels go back to their earlier white, white ones turn black
			assertEquals(BLACK, c.px(3, 2));
			assertEquals(WHITE, c.px(4, 2));
			assertEquals(WHITE, c.px(5, 2));
			assertEquals(BLACK, c.px(7, 2));
			// One undo removes the second stroke, restoring the first stroke's 4 pixels.
			c.on(() -> c.p.mementoManager.undoStep());
			assertEquals(4, c.count(BLACK));
		});
	}

	@Test
	public void togglePenOnAnUpperLayer() throws Exception {
		run(c -> {
			c.on(() -> {
				c.p.addLayer(1);
				c.p.setPrimaryColor(1, 0, 0, 1);
			});
			c.pick(ToolDescript.切换);
			c.stroke(2, 2, 5, 2);
			c.stroke(4, 2, 7, 2); // the layer's own history gives the red pixels back their transparency
			assertEquals(0xFF0000FF, c.px(3, 2));
			// On an upper layer, toggled-back pixels return to transparent (0).
			assertEquals(0, c.px(4, 2));
			assertEquals(0xFF0000FF, c.px(7, 2));
		});
	}

	@Test
	public void eraserOnOpaqueLayer() throws Exception {
		run(c -> {
			c.pick(ToolDescript.Brush);
			c.stroke(2, 2, 9, 2);
			c.key(Input.Keys.E);
			c.size(1);
			c.stroke(4, 2, 6, 2);
			// Erasing x = 4..6 of the 8-pixel line leaves 5 black.
			assertEquals(5, c.count(BLACK));
			assertEquals(WHITE, c.px(5, 2));
			c.on(() -> c.p.mementoManager.undoStep());
			assertEquals(8, c.count(BLACK));
		});
	}

	@Test
	public void eraserOnTransparentLayer() throws Exception {
		run(16, 16, true, c -> {
			assertEquals(256, c.count(CLEAR));
			c.pick(ToolDescript.Brush);
			c.stroke(2, 2, 9, 2);
			c.pick(ToolDescript.Eraser);
			c.size(1);
			c.stroke(4, 2, 6, 2);
			assertEquals(5, c.count(BLACK));
			// Erased pixels turn clear: 256 - 5 black = 251.
			assertEquals(251, c.count(CLEAR));
			c.on(() -> c.p.mementoManager.undoStep());
			assertEquals(8, c.count(BLACK));
		});
	}
}
