package com.zalnodor.pixly.ui;

import static com.zalnodor.pixly.Docs.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.zalnodor.pixly.Frame;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.desktop.EditorHarness;

/** The layer jobs through the 图层 panel (LayerEditor, landscape) of the real editor. */
public class LayersTest {
	/** The panel expanded, as a tap on its 图层 tab leaves it. */
	static LayerEditor open(Pixly p) {
		p.layerEditor.setMinimized(false);
		assertTrue(p.layerEditor.isShowing());
		return p.layerEditor;
	}

	/** Height (y up) of row r of the list; row 0 is the top layer. */
	static float row(Pixly p, float r) {
		LayerEditor e = p.layerEditor;
		return e.area.y + e.area.height + e.scrollBar.scrolled - (r + 0.5f) * (e.thumbnailSize + Util.dp8);
	}

	/** A tap on row r's thumbnail, or left of it (its visibility box). */
	static void tapRow(Pixly p, int r, boolean thumbnail) {
		LayerEditor e = p.layerEditor;
		tap(p, thumbnail ? Gdx.graphics.getWidth() - Util.dp8 - e.thumbnailSize / 2 : e.rect.x + Util.dp8, row(p, r));
	}

	/** Taps row i of the QuickList just shown. */
	static void choose(Pixly p, int i) {
		QuickList q = (QuickList) p.panels.first();
		tap(p, q.cbounds.x + Util.dp8, q.cbounds.y + q.cbounds.height - (i + 0.5f) * q.rect.height);
	}

	@Test
	public void addLayer() throws Exception {
		edit(p -> {
			build(p, 2, 1);
			tap(p, open(p).plusRect);
			choose(p, 1);
			assertArrayEquals(new int[] { 0, -1, 1, -1 }, tags(p));
			assertEquals(1, p.currentLayer);
			undo(p);
			assertArrayEquals(new int[] { 0, 1 }, tags(p));
			assertEquals(1, p.layerCount);
		});
	}

	@Test
	public void duplicateLayer() throws Exception {
		edit(p -> {
			build(p, 2, 1);
			tap(p, open(p).plusRect);
			choose(p, 0);
			assertArrayEquals(new int[] { 0, 0, 1, 1 }, tags(p));
			assertNotSame(p.frames.get(0).backBuffer, p.frames.get(1).backBuffer);
			undo(p);
			assertArrayEquals(new int[] { 0, 1 }, tags(p));
		});
	}

	@Test
	public void removeLayer() throws Exception {
		edit(p -> {
			build(p, 2, 2);
			Frame[] before = cells(p);
			tap(p, open(p).minusRect);
			assertArrayEquals(new int[] { 0, 2 }, tags(p));
			assertEquals("1 0", p.layerCount + " " + p.currentLayer);
			undo(p);
			assertArrayEquals(before, cells(p));
			assertEquals(2, p.layerCount);
		});
	}

	/** Merge down, and its undo, which puts the layer back through injectLayers. */
	@Test
	public void mergeLayers() throws Exception {
		edit(p -> {
			build(p, 2, 2);
			p.getBackBuffer().drawPixel(1, 1, 0);
			Frame[] before = cells(p);
			tap(p, open(p).mergeRect);
			assertEquals("1 0", p.layerCount + " " + p.currentLayer);
			Frame top = p.frames.get(1);
			assertEquals("frame 1: layer 1 over layer 0", code(0, 0, 3) + " " + code(1, 1, 2), top.backBuffer.getPixel(0, 0) + " " + top.backBuffer.getPixel(1, 1));
			assertEquals(code(0, 0, 3), texel(top.texture, 0, 0));
			undo(p);
			assertArrayEquals(before, cells(p));
			assertArrayEquals(new int[] { 0, 1, 2, 3 }, tags(p));
			assertEquals(code(0, 0, 2), texel(p.frames.get(2).texture, 0, 0));
		});
	}

	/** Hold a row for half a second, then drop it a row lower: only the shown frame's layers change. */
	@Test
	public void moveLayer() throws Exception {
		EditorHarness.run(h -> {
			Pixly p = h.pixly;
			h.on(() -> {
				build(p, 2, 3);
				p.selectFrame(0, true);
				open(p);
			});
			hold(h, 0, 1);
			h.on(() -> {
				assertArrayEquals(new int[] { 0, 2, 1, 3, 4, 5 }, tags(p));
				undo(p);
				assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, tags(p));
			});
		});
	}

	/** Holding the empty space under the last row (transparency on, 2 frames) picks nothing up. */
	@Test
	public void holdUnderLastLayer() throws Exception {
		EditorHarness.run(h -> {
			Pixly p = h.pixly;
			h.on(() -> {
				build(p, 2, 2);
				p.selectFrame(0, true);
				open(p);
			});
			hold(h, 2, 2);
			h.on(() -> assertArrayEquals(new int[] { 0, 1, 2, 3 }, tags(p)));
		});
	}

	/** Presses row a, holds it half a second, and releases it at row b. */
	static void hold(EditorHarness h, int a, int b) throws Exception {
		Pixly p = h.pixly;
		int x = (int) (Gdx.graphics.getWidth() - Util.dp8 - 4);
		h.on(() -> p.touchDown(x, Math.round(Gdx.graphics.getHeight() - row(p, a)), 0, 0));
		Thread.sleep(600);
		h.frames(2);
		h.on(() -> p.touchUp(x, Math.round(Gdx.graphics.getHeight() - row(p, b)), 0, 0));
	}

	@Test
	public void selectLayer() throws Exception {
		edit(p -> {
			build(p, 1, 2);
			open(p);
			tapRow(p, 1, true);
			assertEquals(0, p.currentLayer);
			assertSame(p.frames.get(0).backBuffer, p.getBackBuffer());
		});
	}

	/** The box left of a thumbnail shows or hides that layer in the shown frame; no undo step. */
	@Test
	public void layerVisibility() throws Exception {
		edit(p -> {
			build(p, 2, 2);
			p.selectFrame(0, true);
			int steps = p.mementoManager.getSteps().size;
			open(p);
			tapRow(p, 0, false);
			assertEquals("false true true", p.frames.get(1).visible + " " + p.frames.get(0).visible + " " + p.frames.get(3).visible);
			tapRow(p, 0, false);
			assertTrue(p.frames.get(1).visible);
			assertEquals(steps, p.mementoManager.getSteps().size);
		});
	}

	/** A tap on a docked tab expands its panel and hides the other docked tabs; its title bar folds it again (landscape). */
	@Test
	public void dockPanels() throws Exception {
		edit(p -> {
			tap(p, p.layerEditor.minimizedForm);
			assertFalse(p.layerEditor.isMinimized());
			assertFalse(p.animationEditor.isShowing());
			tap(p, p.layerEditor.rect.x + p.layerEditor.rect.width / 2, p.layerEditor.rect.y + p.layerEditor.rect.height - 4);
			assertTrue(p.layerEditor.isMinimized() && p.animationEditor.isShowing());
			tap(p, p.animationEditor.minimizedForm);
			assertFalse(p.animationEditor.isMinimized());
		});
	}
}
