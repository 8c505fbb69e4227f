/*
 * Each test drives a fresh editor on a white 16 x 16 image through Canvas, sets tool options
 * straight on the tool objects in p.tools, then taps or drags in image pixels and reads the
 * document back. Pixels laid down first with Canvas.set survive the undo of a later step, so most
 * tests end with undoTo and the number of those pixels. The gradient tests read a grey level along
 * row 8 with grey, and uiPixel renders a frame to sample the screen.
 */
package com.zalnodor.pixly.tools;

import static com.zalnodor.pixly.tools.Canvas.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.zalnodor.pixly.Pixly.ToolDescript;
import com.zalnodor.pixly.desktop.DesktopActionResolver;
import org.junit.Test;

/** Bucket, gradient, eyedropper, move and text on a white 16 x 16 image. */
public class FillToolsTest {
	/**
	 * RGBA8888 like Canvas's colour constants, so it compares directly with getPixel and
	 * Color.rgba8888.
	 */
	static final int RED = 0xff0000ff;

	/** A black wall down column 8 splits the image in two white halves. */
	static void wall(Canvas c) throws Exception {
		// Set writes straight into the document, so the 16 wall pixels survive the undo of a later
		// fill; hence undoTo(WHITE, 16) below.
		for (int y = 0; y < 16; y++) c.set(8, y, BLACK);
	}

	@Test
	public void bucketContiguousAndGlobal() throws Exception {
		run(c -> {
			wall(c);
			// The F key selects the paint bucket here; no toolbar tap is made.
			c.key(Input.Keys.F);
			c.primary(RED);
			c.tap(2, 2);
			// Columns 0 to 7 over 16 rows: 8 x 16 = 128. The fill stops at the wall, and the right
			// half stays white.
			assertEquals(128, c.count(RED));
			assertEquals(WHITE, c.px(12, 2));
			c.undoTo(WHITE, 16);
			((PaintBucket) c.p.tools[ToolDescript.PaintBucket.ordinal()]).contiguous = false;
			c.tap(2, 2);
			assertEquals(240, c.count(RED));
			c.undoTo(WHITE, 16);
		});
	}

	@Test
	public void bucketWithPattern() throws Exception {
		run(c -> {
			wall(c);
			c.pick(ToolDescript.PaintBucket);
			c.primary(RED);
			((PaintBucket) c.p.tools[ToolDescript.PaintBucket.ordinal()]).pattern = true;
			c.tap(2, 2);
			int red = c.count(RED);
			// Only part of the 128-pixel left half turns red, yet more than one row's worth.
			assertTrue(red > 16 && red < 112);
			// Every non-wall pixel is either red or still white, so the pattern brings in no third
			// colour.
			assertEquals(240 - red, c.count(WHITE));
			// Two neighbours in one row differ, so the pattern alternates at least there.
			assertNotEquals(c.px(2, 2), c.px(3, 2));
			assertEquals(WHITE, c.px(12, 2));
		});
	}

	/**
	 * Top byte of the RGBA8888 pixel in row 8, the red channel: 0 for black, 255 for white. The
	 * unsigned shift keeps 255 from turning negative.
	 */
	static int grey(Canvas c, int x) throws Exception {
		return c.px(x, 8) >>> 24;
	}

	@Test
	public void gradientUnlimited() throws Exception {
		run(c -> {
			c.pick(ToolDescript.梯度);
			Gradient g = (Gradient) c.p.tools[ToolDescript.梯度.ordinal()];
			// 无限 with no dither gives each column its own level, which the strict increase checked
			// below needs.
			g.mode = Gradient.Mode.无限;
			g.ditherIntensity = 0;
			// A drag along row 8 from column 0 to 15, with black primary at the press end and
			// white at the release end.
			c.stroke(0, 8, 8, 8, 15, 8);
			assertTrue(grey(c, 0) < 16);
			assertTrue(grey(c, 15) > 240);
			for (int x = 1; x < 16; x++) assertTrue(grey(c, x) > grey(c, x - 1));
			assertEquals(c.px(5, 0), c.px(5, 15)); // the bands run across the drag
			c.undoTo(WHITE);
		});
	}

	@Test
	public void gradientBanded() throws Exception {
		run(c -> {
			c.pick(ToolDescript.梯度);
			Gradient g = (Gradient) c.p.tools[ToolDescript.梯度.ordinal()];
			g.mode = Gradient.Mode._4;
			g.ditherIntensity = 0;
			c.stroke(0, 8, 15, 8);
			java.util.Set<Integer> bands = new java.util.TreeSet<>();
			for (int x = 0; x < 16; x++) bands.add(grey(c, x));
			// _4 yields exactly four distinct levels over the 16 columns of the drag.
			assertEquals(4, bands.size());
			assertEquals(BLACK, c.px(0, 8));
			assertEquals(WHITE, c.px(15, 8));
		});
	}

	@Test
	public void eyedropper() throws Exception {
		run(c -> {
			// Brush is made current first, so the tool the eyedropper returns to is known.
			c.pick(ToolDescript.Brush);
			c.set(5, 5, RED);
			c.pickItem("取色器");
			assertEquals(ToolDescript.颜色选择, c.p.currentTool);
			c.tap(5, 5);
			// primaryColor holds floats, and rgba8888 packs it into an int to compare with RED.
			assertEquals(RED, Color.rgba8888(c.p.primaryColor));
			assertEquals(ToolDescript.Brush, c.p.currentTool); // back to the tool before
		});
	}

	/** While the eyedropper drags, the UI drawn after its swatches (the zoom and pan buttons) keeps its colours. */
	@Test
	public void eyedropperDragLeavesTheUiColours() throws Exception {
		run(c -> {
			c.set(5, 5, RED);
			c.pickItem("取色器");
			// Sampled before the press, so the drag is compared with the idle look.
			int before = uiPixel(c);
			c.down(5, 5, Input.Buttons.LEFT);
			c.drag(5, 6);
			c.drag(5, 5);
			// Hex strings make a failing comparison print readable colours. The release comes
			// after this check, so the drag is still in progress when the sample is taken.
			assertEquals(Integer.toHexString(before), Integer.toHexString(uiPixel(c)));
			c.up(5, 5);
		});
	}

	/** Renders a frame and reads the screen in the middle of the pan button. */
	static int uiPixel(Canvas c) throws Exception {
		return c.h.call(() -> {
			// The rect is read before rendering and then used for a 1 x 1 framebuffer read. Both
			// it and glReadPixels count y up from the bottom, so no flip is done.
			Rectangle r = c.p.zpb.children.first().rect;
			c.p.render();
			Pixmap s = Pixmap.createFromFrameBuffer((int) (r.x + r.width / 2), (int) (r.y + r.height / 2), 1, 1);
			int px = s.getPixel(0, 0);
			// The 1 x 1 Pixmap holds native memory, so it is freed at once.
			s.dispose();
			return px;
		});
	}

	@Test
	public void moveLayerWrapping() throws Exception {
		run(c -> {
			c.set(2, 3, BLACK);
			c.set(14, 3, BLACK);
			c.on(() -> c.p.toolbar.triggerItem(c.p.toolbar.menuItems[0])); // 移动, nothing selected
			assertEquals(ToolDescript.移动, c.p.currentTool);
			// The fractional end gives an offset of 3 right and 1 down, as the checks show: (2, 3)
			// goes to (5, 4), and (14, 3) goes to (17, 4), which wraps to (1, 4).
			c.stroke(8, 8, 10, 9, 11.2f, 9.2f);
			assertEquals(BLACK, c.px(5, 4));
			assertEquals(BLACK, c.px(1, 4)); // came round from the right edge
			assertEquals(2, c.count(BLACK));
			// One undo takes back the whole move, leaving 254 white pixels.
			c.undoTo(WHITE, 2);
		});
	}

	@Test
	public void moveLayerWithoutWrapping() throws Exception {
		run(c -> {
			c.set(2, 3, BLACK);
			c.set(14, 3, BLACK);
			c.on(() -> c.p.toolbar.triggerItem(c.p.toolbar.menuItems[0]));
			((Move) c.p.tools[ToolDescript.移动.ordinal()]).wrapAround = false;
			// A red secondary colour tells the uncovered pixels apart from the white image.
			c.on(() -> c.p.setSecondaryColor(1, 0, 0, 1));
			c.stroke(8, 8, 11.2f, 9.2f);
			assertEquals(BLACK, c.px(5, 4));
			assertEquals(1, c.count(BLACK));
			// 61 = columns 0 to 2 in all 16 rows (48) plus row 0 in columns 3 to 15 (13).
			assertEquals(16 * 3 + 13, c.count(RED)); // the uncovered edges take the background colour
			assertEquals(RED, c.px(0, 15));
			assertEquals(RED, c.px(15, 0));
		});
	}

	@Test
	public void placeTextInThreeFonts() throws Exception {
		// 64 x 48 holds three letters placed 20 pixels apart.
		run(64, 48, false, c -> {
			// Added before the tap, so the text the item asks for comes back as T.
			DesktopActionResolver.textAnswers.add("T");
			c.pickItem("更改文本");
			assertEquals(ToolDescript.PlaceText, c.p.currentTool);
			PlaceText t = (PlaceText) c.p.tools[ToolDescript.PlaceText.ordinal()];
			assertEquals("T", t.currentText);
			for (PlaceText.FontMode font : PlaceText.FontMode.values()) {
				t.font = font;
				// x is 4, 24 and 44 for fonts of ordinal 0, 1 and 2; each T is then searched for
				// near its x.
				int x = 4 + 20 * font.ordinal();
				c.stroke(x - 2, 30, x, 20); // dragged into place
				int top = 0;
				while (c.px(x + 3, top) != BLACK) top++;
				for (int i = 0; i < 7; i++) assertEquals(BLACK, c.px(x + i, top)); // an upright T: bar on top, stem below
				assertEquals(BLACK, c.px(x + 3, top + 5));
				assertEquals(WHITE, c.px(x, top + 5));
			}
			// Each T is 14 black pixels, and no two overlap.
			assertEquals(3 * 14, c.count(BLACK));
			// Undo removes only the last T, so each placement is its own undo step.
			c.undoTo(WHITE, 2 * 14);
		});
	}
}
