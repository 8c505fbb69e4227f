/*
 * Runs editing jobs (new document, load, clear, cut, copy, paste, mirrors, rotations, free
 * transform, canvas and image resize, history, selection and transparency) on a live editor's
 * render thread through the Docs helpers. Each test builds a small document whose every pixel
 * carries its own code(x, y, tag) colour, runs the job, and compares the back buffer with an
 * expected grid; most then undo and require the earlier pixels and size back. Comparing px with
 * canvas checks that the GPU copy read back by canvas agrees with the back buffer.
 */
package com.zalnodor.pixly;

import static com.zalnodor.pixly.Docs.*;
import static org.junit.Assert.*;

import java.util.function.Consumer;
import java.util.function.IntBinaryOperator;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.desktop.DesktopActionResolver;
import com.zalnodor.pixly.desktop.EditorHarness;
import com.zalnodor.pixly.workspaces.ResizeCanvas;
import com.zalnodor.pixly.workspaces.ResizeImage;

/** The 文件›新建, 编辑, 选择工具 and transparency jobs through the real editor. */
public class DocumentEditTest {
	/** A 3x2 document; the job gives w x h pixels expected(x, y); undo gives the document back. */
	static void turn(Consumer<Pixly> job, int w, int h, IntBinaryOperator expected) throws Exception {
		edit(p -> {
			doc(p, 3, 2, true);
			// Taken before the job so the undo check at the end has the exact pixels to compare
			// with.
			int[] before = px(p);
			job.accept(p);
			assertEquals(w + "x" + h, p.imageWidth + "x" + p.imageHeight);
			assertArrayEquals(grid(w, h, expected), px(p));
			// The GPU read-back must match the back buffer, so a job that changes the pixmap
			// without updating the canvas fails here.
			assertArrayEquals(px(p), canvas(p));
			undo(p);
			assertEquals("3x2", p.imageWidth + "x" + p.imageHeight);
			assertArrayEquals(before, px(p));
			assertArrayEquals(before, canvas(p));
		});
	}

	/** 好 at the top right of FreeTransform, ResizeCanvas and ResizeImage. */
	static void ok(Pixly p) {
		// Coordinates are y-up as Docs.tap expects: the button's centre is dp48phi2 / 2 left of a
		// right side dp8 in from the screen edge, and dp48 / 2 below a top dp8 down.
		tap(p, Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2 / 2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48 / 2);
	}

	/** Drags the right edge of the ResizeCanvas/ResizeImage frame by dx image pixels, then taps 好. */
	static void dragRightEdgeAndOk(Pixly p, int dx) {
		// The image's right edge at world x = imageWidth, projected to screen x; the press uses
		// the screen's middle row for y.
		Vector3 edge = p.camera.project(new Vector3(p.imageWidth, 0, 0));
		int y = Gdx.graphics.getHeight() / 2;
		p.touchDown((int) edge.x, y, 0, Input.Buttons.LEFT);
		// One image pixel spans currentZoom * pixelAR.x screen pixels, so at zoom 4 and aspect 1 a
		// dx of 2 moves the pointer 8 pixels right.
		p.touchDragged((int) (edge.x + dx * p.currentZoom * p.settings.pixelAR.x), y, 0);
		p.touchUp((int) (edge.x + dx * p.currentZoom * p.settings.pixelAR.x), y, 0, Input.Buttons.LEFT);
		ok(p);
	}

	@Test
	public void newSprite() throws Exception {
		EditorHarness.run(h -> {
			// The first block clears and starts a new sprite, with "16x8" queued as the answer to
			// the size question; the checks run in a separate block afterwards.
			h.on(() -> {
				doc(h.pixly, 4, 4, true);
				h.pixly.clear();
				DesktopActionResolver.textAnswers.add("16x8");
				h.pixly.newSprite();
			});
			h.on(() -> {
				Pixly p = h.pixly;
				assertEquals("16x8 1 1", p.imageWidth + "x" + p.imageHeight + " " + p.getFrameCount() + " " + p.layerCount);
				assertEquals(0, p.getBackBuffer().getPixel(3, 3));
				// a new document starts a new history: undo has nothing to give back
				undo(p);
				// The undo changes neither the size nor the history, which holds no steps.
				assertEquals("16x8 0", p.imageWidth + "x" + p.imageHeight + " " + p.mementoManager.getSteps().size);
			});
		});
	}

	@Test
	public void loadImage() throws Exception {
		edit(p -> {
			Pixmap image = new Pixmap(3, 2, Pixmap.Format.RGBA8888);
			for (int i = 0; i < 6; i++)
				image.drawPixel(i % 3, i / 3, i == 5 ? 0 : code(i % 3, i / 3, 0));
			p.clear();
			p.loadImage(image);
			// Loading is expected to leave no undo step behind.
			assertEquals("3x2 true 0", p.imageWidth + "x" + p.imageHeight + " " + p.getTransparency() + " " + p.mementoManager.getSteps().size);
			assertArrayEquals(grid(3, 2, (x, y) -> x == 2 && y == 1 ? 0 : code(x, y, 0)), px(p));
			assertArrayEquals(px(p), canvas(p));
		});
	}

	@Test
	public void clear() throws Exception {
		edit(p -> {
			doc(p, 4, 3, false);
			int[] before = px(p);
			select(p, 1, 1, 2, 1);
			p.clear();
			// With transparency off, clearing fills the selected pixels (1, 1) and (2, 1) with the
			// secondary colour instead of making them clear.
			assertArrayEquals(grid(4, 3, (x, y) -> y == 1 && x > 0 && x < 3 ? p.secondaryColorRGBA : code(x, y, 0)), px(p));
			undo(p);
			assertArrayEquals(before, px(p));
			assertArrayEquals(before, canvas(p));
		});
	}

	@Test
	public void cut() throws Exception {
		edit(p -> {
			doc(p, 4, 3, true);
			int[] before = px(p);
			select(p, 1, 0, 2, 2);
			p.cutSelected();
			// On a transparent document cut leaves the selected 2x2 block clear, and the clipboard
			// holds its pixels starting from image column 1.
			assertArrayEquals(grid(4, 3, (x, y) -> y < 2 && x > 0 && x < 3 ? 0 : code(x, y, 0)), px(p));
			assertArrayEquals(grid(2, 2, (x, y) -> code(x + 1, y, 0)), grid(2, 2, p.clipboard.image::getPixel));
			undo(p);
			assertArrayEquals(before, px(p));
		});
	}

	@Test
	public void copy() throws Exception {
		edit(p -> {
			doc(p, 4, 3, true);
			int[] before = px(p);
			select(p, 1, 0, 2, 2);
			p.copySelected();
			assertArrayEquals(grid(2, 2, (x, y) -> code(x + 1, y, 0)), grid(2, 2, p.clipboard.image::getPixel));
			// offset in world space, y up: the block's lower-left corner
			assertEquals("(1.0,1.0)", p.clipboard.offset.toString());
			assertArrayEquals(before, px(p));
			// Copying records no undo step.
			assertEquals(0, p.mementoManager.getSteps().size);
		});
	}

	@Test
	public void paste() throws Exception {
		edit(p -> {
			doc(p, 4, 3, true);
			int[] before = px(p);
			select(p, 0, 0, 2, 1);
			p.cutSelected();
			int[] hole = px(p);
			// Pasting opens the free transform workspace with the cut block, and confirming it
			// untouched puts the pixels back exactly where they were.
			p.pasteSelected();
			assertSame(p.freeTransform, p.currentWorkspace);
			ok(p);
			assertNull(p.currentWorkspace);
			assertArrayEquals(before, px(p));
			// Undo takes back only the paste, leaving the hole the cut made.
			undo(p);
			assertArrayEquals(hole, px(p));
		});
	}

	@Test
	public void horizontalMirror() throws Exception {
		turn(Pixly::horizontalMirror, 3, 2, (x, y) -> code(2 - x, y, 0));
	}

	@Test
	public void verticalMirror() throws Exception {
		turn(Pixly::verticalMirror, 3, 2, (x, y) -> code(x, 1 - y, 0));
	}

	@Test
	public void rotate180() throws Exception {
		turn(Pixly::rotate180, 3, 2, (x, y) -> code(2 - x, 1 - y, 0));
	}

	/** 旋转 90° 逆时针: the top-right corner comes to the top left. */
	@Test
	public void rotate90cw() throws Exception {
		turn(Pixly::rotate90cw, 2, 3, (x, y) -> code(2 - y, x, 0));
	}

	/** 旋转 90° 顺时针: the bottom-left corner comes to the top left. */
	@Test
	public void rotate90ccw() throws Exception {
		turn(Pixly::rotate90ccw, 2, 3, (x, y) -> code(y, 1 - x, 0));
	}

	@Test
	public void freeTransform() throws Exception {
		edit(p -> {
			doc(p, 4, 3, true);
			int[] before = px(p);
			select(p, 1, 1, 2, 1);
			p.currentWorkspace = p.freeTransform;
			p.freeTransform.start();
			// Turning the 2x1 block half a turn swaps its two pixels: image x 1 takes the value
			// from x 2, as code(3 - x, y) states.
			p.freeTransform.rotate(180);
			ok(p);
			assertArrayEquals(grid(4, 3, (x, y) -> y == 1 && x > 0 && x < 3 ? code(3 - x, y, 0) : code(x, y, 0)), px(p));
			undo(p);
			assertArrayEquals(before, px(p));
			// After undo the selection mask is expected to be the original 2x1 block at row 1, x 1
			// and 2, neither cleared nor moved.
			assertEquals("false true true false", p.selection.isPixelSet(0, 1) + " " + p.selection.isPixelSet(1, 1) + " "
					+ p.selection.isPixelSet(2, 1) + " " + p.selection.isPixelSet(1, 0));
		});
	}

	@Test
	public void resizeCanvas() throws Exception {
		edit(p -> {
			doc(p, 4, 3, true);
			int[] before = px(p);
			ResizeCanvas rc = new ResizeCanvas(p);
			p.currentWorkspace = rc;
			rc.start();
			dragRightEdgeAndOk(p, 2);
			assertEquals("6x3", p.imageWidth + "x" + p.imageHeight);
			// The two new columns on the right are clear because the document is transparent.
			assertArrayEquals(grid(6, 3, (x, y) -> x < 4 ? code(x, y, 0) : 0), px(p));
			// the screen shows the image at its new size, not the whole wider buffer
			p.render();
			// World (3.5, 2.5) is the centre of image column 3 in the top row: world y is up, so y
			// 2.5 of a 3-row image is pixmap row 0; createFromFrameBuffer takes the projected y as
			// it is, both being y-up.
			Vector3 v = p.camera.project(new Vector3(3.5f, 2.5f, 0));
			Pixmap screen = Pixmap.createFromFrameBuffer((int) v.x, (int) v.y, 1, 1);
			assertEquals(code(3, 0, 0), screen.getPixel(0, 0));
			screen.dispose();
			undo(p);
			assertEquals("4x3", p.imageWidth + "x" + p.imageHeight);
			assertArrayEquals(before, px(p));
			assertArrayEquals(before, canvas(p));
		});
	}

	@Test
	public void resizeImage() throws Exception {
		edit(p -> {
			doc(p, 2, 2, true);
			int[] before = px(p);
			ResizeImage ri = new ResizeImage(p);
			p.currentWorkspace = ri;
			ri.start();
			dragRightEdgeAndOk(p, 2);
			assertEquals("4x2", p.imageWidth + "x" + p.imageHeight);
			// Doubling the width repeats each column, so new x reads old x / 2: x 3 takes column
			// 1.
			assertArrayEquals(grid(4, 2, (x, y) -> code(x / 2, y, 0)), px(p));
			undo(p);
			assertEquals("2x2", p.imageWidth + "x" + p.imageHeight);
			assertArrayEquals(before, px(p));
		});
	}

	/** A drag away from the frame's four edges pans the view and moves no edge (it crashed). */
	@Test
	public void resizeCanvasDragAwayFromTheEdgesPans() throws Exception {
		edit(p -> {
			doc(p, 4, 3, true);
			ResizeCanvas rc = new ResizeCanvas(p);
			p.currentWorkspace = rc;
			rc.start();
			float x = p.camera.position.x;
			// The press starts at the screen centre, away from the frame's edges.
			int cx = Gdx.graphics.getWidth() / 2, cy = Gdx.graphics.getHeight() / 2;
			p.touchDown(cx, cy, 0, Input.Buttons.LEFT);
			p.touchDragged(cx - 40, cy, 0);
			p.touchUp(cx - 40, cy, 0, Input.Buttons.LEFT);
			// Dragging 40 screen pixels left moves the camera right by 40 / (currentZoom *
			// pixelAR.x) world units, so the view follows the pointer.
			assertEquals(x + 40 / (p.currentZoom * p.settings.pixelAR.x), p.camera.position.x, 0.01f);
			ok(p);
			assertEquals("4x3", p.imageWidth + "x" + p.imageHeight);
		});
	}

	/** A tap on the lowest pixel of a row of the 历史 panel rolls to that row, as the panel draws them. */
	@Test
	public void historyRowTap() throws Exception {
		edit(p -> {
			doc(p, 3, 2, true);
			// Three mirrors make three undo steps, so the position starts at 3.
			for (int i = 0; i < 3; i++) p.horizontalMirror();
			// Tapping the minimized form opens the history panel; UiSteps.field reads that
			// rectangle by name.
			tap(p, (Rectangle) UiSteps.field(p.history, "minimizedForm"));
			// Rows are dp48 + dp8 tall and start dp8 below the title bar at the top of the screen,
			// in y-up coordinates.
			float row = Util.dp48 + Util.dp8, top = Gdx.graphics.getHeight() - Util.dialogTitleBarHeight - Util.dp8;
			for (int r = 1; r >= 0; r--) {
				// Row r spans top - (r + 1) * row up to top - r * row; ceil of the lower bound
				// plus 0.01 gives the first whole pixel inside it, so a bound of exactly 500 taps
				// at 501, not on the row below. Rows 1 then 0 are tapped, each moving the position
				// back one.
				tap(p, p.history.rect.x + p.history.rect.width / 2, (float) Math.ceil(top - (r + 1) * row + 0.01f));
				assertEquals(r, p.mementoManager.getPosition());
			}
		});
	}

	/** 选择工具›反选/反转 (MainMenu calls ImageBlob.invert; it registers no undo step). */
	@Test
	public void invertSelection() throws Exception {
		edit(p -> {
			doc(p, 3, 2, true);
			select(p, 0, 0, 1, 1);
			p.selection.invert();
			// Only (0, 0) was selected, so after invert every pixel but that one is set.
			assertArrayEquals(grid(3, 2, (x, y) -> x + y == 0 ? 0 : 1), grid(3, 2, (x, y) -> p.selection.isPixelSet(x, y) ? 1 : 0));
		});
	}

	@Test
	public void selectionToPattern() throws Exception {
		edit(p -> {
			doc(p, 3, 2, true);
			p.getBackBuffer().drawPixel(0, 0, 0x203040FF);
			p.getBackBuffer().drawPixel(1, 0, 0xF0E0D0FF);
			int patterns = p.patterns.size;
			select(p, 0, 0, 2, 1);
			// The selected pixels (0, 0) and (1, 0) become a new pattern appended after the
			// existing ones and made current.
			p.selectionToPattern();
			assertEquals(patterns + 1, p.patterns.size);
			assertSame(p.currentPattern, p.patterns.getValueAt(patterns));
			assertEquals("2x1", p.currentPattern.getRegionWidth() + "x" + p.currentPattern.getRegionHeight());
			// The texels are expected to come out opaque black and opaque white, not the colours
			// drawn above.
			assertEquals(0x000000FF, texel(p.currentPattern, 0, 0));
			assertEquals(0xFFFFFFFF, texel(p.currentPattern, 1, 0));
		});
	}

	@Test
	public void toggleTransparency() throws Exception {
		edit(p -> {
			doc(p, 2, 2, false);
			p.toggleTransparency();
			assertTrue(p.getTransparency());
			// A clear pixel drawn while transparency is on, so turning it off has something to
			// fill.
			p.getBackBuffer().drawPixel(0, 0, 0);
			p.toggleTransparency();
			assertFalse(p.getTransparency());
			// Turning transparency off fills that clear pixel with the secondary colour.
			assertArrayEquals(grid(2, 2, (x, y) -> x + y == 0 ? p.secondaryColorRGBA : code(x, y, 0)), px(p));
			assertArrayEquals(px(p), canvas(p));
			// Each toggle is its own undo step: the first undo brings back transparency with the
			// clear pixel, the second the opaque state the test started from.
			undo(p);
			assertTrue(p.getTransparency());
			assertEquals(0, p.getBackBuffer().getPixel(0, 0));
			undo(p);
			assertFalse(p.getTransparency());
		});
	}
}
