package com.zalnodor.pixly.workspaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.Docs;
import com.zalnodor.pixly.MenuAccess;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.desktop.EditorHarness;
import com.zalnodor.pixly.ui.VisualSlider;
import org.junit.Test;

/**
 * The colour filters of the 颜色 tab through the real editor: each opens as the menu opens it, gets its
 * controls set, commits with OK, changes a known image by its rule, and one undo gives the image back.
 */
public class ColorFiltersTest {
	static final int RED = 0xff0000ff, GREEN = 0x00ff00ff, BLUE = 0x0000ffff, CYAN = 0x00ffffff, GREY = 0x808080ff,
			BLACK = 0x000000ff, WHITE = 0xffffffff;

	interface Controls {
		/** Sets the open workspace's controls and returns its OK button's rect. */
		Rectangle set(Pixly p, Workspace w);
	}

	static Consumer<Pixly> menu(String label) {
		return p -> MenuAccess.trigger(p, label, 0);
	}

	/**
	 * Opens an image w pixels wide (rows top first), opens the filter, sets its controls, taps OK and waits
	 * until the filter has closed. Returns the new pixels, after checking that undo restores the image.
	 */
	static int[] filter(int w, int[] image, Consumer<Pixly> open, Controls controls) throws Exception {
		int[][] result = new int[1][];
		EditorHarness.run(h -> {
			Pixly p = h.pixly;
			h.on(() -> {
				Pixmap pm = new Pixmap(w, image.length / w, Pixmap.Format.RGBA8888);
				for (int i = 0; i < image.length; i++) pm.drawPixel(i % w, i / w, image[i]);
				p.loadImage(pm);
				pm.dispose();
				open.accept(p);
			});
			if (controls != null) {
				Rectangle ok = h.call(() -> controls.set(p, p.currentWorkspace));
				waitWhile(h, () -> p.workspaceWorkingThread.check()); // a preview still at work
				h.on(() -> tap(p, ok.x + ok.width / 2, ok.y + ok.height / 2));
			}
			waitWhile(h, () -> p.currentWorkspace != null); // posterize and blur commit from a worker
			result[0] = h.call(() -> pixels(p));
			h.on(() -> p.mementoManager.undoStep());
			assertEquals(hex(image), hex(h.call(() -> pixels(p))));
		});
		return result[0];
	}

	static void waitWhile(EditorHarness h, Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 500 && h.call(c); i++) h.frames(1);
	}

	/** A tap at screen point (x, y), y up as the widgets' rects have it. */
	static void tap(Pixly p, float x, float y) {
		int sy = Gdx.graphics.getHeight() - (int) y;
		p.touchDown((int) x, sy, 0, Input.Buttons.LEFT);
		p.touchUp((int) x, sy, 0, Input.Buttons.LEFT);
	}

	static void slide(VisualSlider s, float progress) {
		s.progress = progress;
		s.callback.valueChanged(progress);
	}

	/** Adds image pixel (x, y) to the selection. */
	static void select(Pixly p, int x, int y) {
		p.selection.buffer.begin();
		Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
		Gdx.gl.glScissor(x, y, 1, 1);
		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
		p.selection.buffer.end();
		p.selection.setDirty();
	}

	static int[] pixels(Pixly p) {
		Pixmap b = p.getBackBuffer();
		int[] a = new int[b.getWidth() * b.getHeight()];
		for (int i = 0; i < a.length; i++) a[i] = b.getPixel(i % b.getWidth(), i / b.getWidth());
		return a;
	}

	static String hex(int[] a) {
		return Arrays.stream(a).mapToObj(Integer::toHexString).collect(Collectors.joining(" "));
	}

	/** Equal within 1 per channel (float rounding). */
	static void assertNear(int[] expected, int[] actual) {
		for (int i = 0; i < expected.length; i++)
			for (int s = 0; s < 32; s += 8)
				if (Math.abs((expected[i] >>> s & 0xff) - (actual[i] >>> s & 0xff)) > 1) assertEquals(hex(expected), hex(actual));
	}

	@Test
	public void invertKeepsAlpha() throws Exception {
		int[] out = filter(2, new int[] { RED, GREY }, p -> MenuAccess.trigger(p, "反选/反转", 1), null);
		assertEquals(hex(new int[] { CYAN, 0x7f7f7fff }), hex(out));
	}

	/** The previews (mini view, frame and layer thumbnails) draw the cell's frame-sheet texture: it follows 反选/反转. */
	@Test
	public void invertShowsInThePreview() throws Exception {
		Docs.edit(p -> {
			Docs.doc(p, 2, 1, false);
			MenuAccess.trigger(p, "反选/反转", 1);
			assertEquals(p.getBackBuffer().getPixel(1, 0), Docs.texel(p.frames.first().texture, 1, 0));
		});
	}

	/** ... and a filter's OK. */
	@Test
	public void filterShowsInThePreview() throws Exception {
		Docs.edit(p -> {
			Docs.doc(p, 2, 1, false);
			MenuAccess.trigger(p, "灰度调整", 0);
			Docs.tap(p, ((Grayscale) p.currentWorkspace).okButton.rect);
			assertEquals(p.getBackBuffer().getPixel(1, 0), Docs.texel(p.frames.first().texture, 1, 0));
		});
	}

	@Test
	public void replaceColorSwapsExactMatchesInsideTheSelection() throws Exception {
		int[] out = filter(3, new int[] { RED, RED, GREEN }, menu("颜色替换"), (p, w) -> {
			ReplaceColor rc = (ReplaceColor) w;
			rc.color1.color.set(Color.RED);
			rc.color2.color.set(Color.BLUE);
			select(p, 0, 0);
			select(p, 2, 0);
			return rc.okButton.rect;
		});
		assertEquals(hex(new int[] { BLUE, RED, GREEN }), hex(out));
	}

	@Test
	public void posterizeLeavesTwoOfTheColours() throws Exception {
		int[] image = { RED, GREEN, BLUE, GREY };
		int[] out = filter(2, image, menu("颜色消减"), (p, w) -> {
			Posterize ps = (Posterize) w;
			slide(ps.slider, 1 / 3f); // 1 + round(1/3 * (4 - 1)) = 2 colours
			return ps.okButton.rect;
		});
		assertEquals(2, Arrays.stream(out).distinct().count());
		for (int c : out) assertEquals(1, Arrays.stream(image).filter(i -> i == c).count());
	}

	@Test
	public void posterizeToOneColourKeepsTheCommonest() throws Exception {
		int[] out = filter(2, new int[] { WHITE, WHITE, WHITE, RED }, menu("颜色消减"), (p, w) -> {
			slide(((Posterize) w).slider, 0);
			return ((Posterize) w).okButton.rect;
		});
		assertEquals(hex(new int[] { WHITE, WHITE, WHITE, WHITE }), hex(out));
	}

	@Test
	public void hueShiftByHalfATurnTurnsRedCyan() throws Exception {
		int[] out = filter(2, new int[] { RED, GREY }, menu("色相调整"), (p, w) -> {
			ShiftHue s = (ShiftHue) w;
			slide(s.slider, 1); // +180°
			return s.okButton.rect;
		});
		assertEquals(hex(new int[] { CYAN, GREY }), hex(out));
	}

	@Test
	public void saturationZeroGivesGreysOfTheBrightness() throws Exception {
		int[] out = filter(2, new int[] { RED, 0x804020ff }, menu("饱和度调整"), (p, w) -> {
			ShiftSaturation s = (ShiftSaturation) w;
			slide(s.slider, 0);
			return s.okButton.rect;
		});
		assertNear(new int[] { WHITE, 0x808080ff }, out);
	}

	@Test
	public void brightnessZeroGivesBlackButKeepsTheBackgroundColour() throws Exception {
		int[] out = filter(3, new int[] { RED, GREY, WHITE }, menu("明度调整"), (p, w) -> {
			ShiftBrightness s = (ShiftBrightness) w;
			slide(s.slider, 0);
			return s.okButton.rect;
		});
		assertEquals(hex(new int[] { BLACK, BLACK, WHITE }), hex(out));
	}

	@Test
	public void fullBrightnessStopsAtWhiteAndKeepsHalfAlphaThroughTwoMoves() throws Exception {
		int[] out = filter(2, new int[] { 0x404040ff, 0x80808080 }, menu("明度调整"), (p, w) -> {
			ShiftBrightness s = (ShiftBrightness) w;
			slide(s.slider, 0.9f);
			slide(s.slider, 1);
			return s.okButton.rect;
		});
		assertNear(new int[] { WHITE, 0xffffff80 }, out);
	}

	@Test
	public void contrastAtTheMiddleKeepsTheImage() throws Exception {
		int[] image = { 0x202020ff, 0xe0e0e0ff, 0x808080ff };
		assertNear(image, filter(3, image, menu("对比度调整"), (p, w) -> ((ShiftContrast) w).okButton.rect));
	}

	@Test
	public void fullContrastPushesAwayFromTheMeanAndKeepsAlpha() throws Exception {
		int[] out = filter(3, new int[] { 0x202020ff, 0xe0e0e0ff, 0 }, menu("对比度调整"), (p, w) -> {
			ShiftContrast s = (ShiftContrast) w;
			slide(s.slider, 1);
			return s.okButton.rect;
		});
		assertEquals(hex(new int[] { BLACK, WHITE, 0 }), hex(out));
	}

	@Test
	public void boxBlurAveragesTheNeighbours() throws Exception {
		int[] image = new int[9];
		Arrays.fill(image, BLACK);
		image[4] = WHITE;
		int[] out = filter(3, image, menu("模糊"), (p, w) -> {
			Blur b = (Blur) w;
			Rectangle m = b.modeButton.rect;
			tap(p, m.x + m.width / 2, m.y + m.height / 2); // 盒子; radius 1 on a 3x3 image
			return b.okButton.rect;
		});
		// every 3x3 box holds the white pixel once; past the edges it takes the secondary colour (white)
		int[] expected = { 0xaaaaaaff, 0x717171ff, 0xaaaaaaff, 0x717171ff, 0x1c1c1cff, 0x717171ff, 0xaaaaaaff, 0x717171ff, 0xaaaaaaff };
		assertNear(expected, out);
	}

	@Test
	public void gaussianBlurAtTheSmallestRadiusKeepsTheImage() throws Exception {
		int[] image = { BLACK, WHITE, BLACK, WHITE, BLACK, WHITE, BLACK, WHITE, BLACK };
		// the slider starts at its smallest radius, whose kernel is refused
		assertNear(image, filter(3, image, menu("模糊"), (p, w) -> ((Blur) w).okButton.rect));
	}

	@Test
	public void grayscaleGivesGreys() throws Exception {
		int[] out = filter(3, new int[] { RED, GREEN, BLUE }, menu("灰度调整"), (p, w) -> ((Grayscale) w).okButton.rect);
		for (int c : out) assertNear(new int[] { (c >>> 24) * 0x01010100 | 0xff }, new int[] { c });
		// green is the lightest of the three in HUSL, blue the darkest
		assertTrue((out[1] >>> 24) > (out[0] >>> 24) && (out[0] >>> 24) > (out[2] >>> 24));
	}

	@Test
	public void tintEdgesColoursTheRegionsBoundary() throws Exception {
		int[] image = new int[25];
		Arrays.fill(image, GREY);
		for (int y = 1; y < 4; y++)
			for (int x = 1; x < 4; x++) image[y * 5 + x] = RED;
		int[] out = filter(5, image, menu("边框描边"), (p, w) -> {
			TintEdges t = (TintEdges) w;
			t.color.color.set(Color.BLUE);
			// a tap on the red block's middle pixel (image rows run down, world y up)
			Vector3 v = p.camera.project(new Vector3(2.5f, 5 - 2.5f, 0));
			tap(p, v.x, v.y);
			return t.okButton.rect;
		});
		int[] expected = image.clone();
		for (int y = 1; y < 4; y++)
			for (int x = 1; x < 4; x++)
				if (x != 2 || y != 2) expected[y * 5 + x] = BLUE;
		assertEquals(hex(expected), hex(out));
	}
}
