package com.zalnodor.pixly;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.desktop.EditorHarness;
import org.junit.Test;

/** The editor's core through the real Pixly: start, camera gestures, strokes with undo and redo. */
public class EditorTest {
	/** The screen point (y down) over image pixel (x, y). */
	static int[] screenOf(Pixly p, float x, float y) {
		Vector3 v = p.camera.project(new Vector3(x + 0.5f, y + 0.5f, 0));
		return new int[] { Math.round(v.x), Gdx.graphics.getHeight() - Math.round(v.y) };
	}

	static void tap(Pixly p, Rectangle r) {
		int x = (int) (r.x + r.width / 2), y = Gdx.graphics.getHeight() - (int) (r.y + r.height / 2);
		p.touchDown(x, y, 0, Input.Buttons.LEFT);
		p.touchUp(x, y, 0, Input.Buttons.LEFT);
	}

	/** A stroke with the left button along image pixels (x0, y) to (x1, y). */
	static void stroke(Pixly p, int x0, int x1, int y) {
		int[] a = screenOf(p, x0, y), b = screenOf(p, x1, y);
		p.touchDown(a[0], a[1], 0, Input.Buttons.LEFT);
		p.touchDragged(b[0], b[1], 0);
		p.touchUp(b[0], b[1], 0, Input.Buttons.LEFT);
	}

	@Test
	public void startsWithEveryPanelAndTool() throws Exception {
		EditorHarness.run(h -> h.on(() -> {
			Pixly p = h.pixly;
			for (Pixly.ToolDescript t : Pixly.ToolDescript.values())
				assertNotNull(t.name(), p.tools[t.ordinal()]);
			Object[] parts = { p.animationEditor, p.basicToast, p.brushWorkspace, p.colorDialog, p.coordinates, p.freeTransform, p.history,
					p.layerEditor, p.lcm, p.loadingThread, p.workspaceWorkingThread, p.mainMenu, p.mementoManager, p.miniView, p.paletteManager,
					p.paletteViewer, p.rulers, p.settings, p.toolOption, p.toolbar, p.zpb, p.selection, p.currentPattern };
			for (Object o : parts) assertNotNull(o);
			assertEquals(1, p.getFrameCount());
			assertEquals(64, p.imageWidth);
			assertEquals(64, p.textureWidth);
			assertEquals(p, Gdx.input.getInputProcessor());
		}));
	}

	@Test
	public void panAndPinchMoveAndZoomTheCamera() throws Exception {
		EditorHarness.run(h -> h.on(() -> {
			Pixly p = h.pixly;
			float zoom = p.currentZoom, x = p.camera.position.x;
			// a middle-button drag pans: the image follows the pointer
			p.touchDown(640, 360, 0, Input.Buttons.MIDDLE);
			p.touchDragged(640 + (int) (8 * zoom * p.settings.pixelAR.x), 360, 0);
			p.touchUp(640 + (int) (8 * zoom * p.settings.pixelAR.x), 360, 0, Input.Buttons.MIDDLE);
			assertEquals(x - 8, p.camera.position.x, 0.01f);
			// two fingers moving apart to twice their distance double the zoom
			p.touchDown(600, 360, 0, Input.Buttons.LEFT);
			p.touchDown(680, 360, 1, Input.Buttons.LEFT);
			p.touchDragged(560, 360, 0);
			p.touchDragged(720, 360, 1);
			p.touchUp(560, 360, 0, Input.Buttons.LEFT);
			p.touchUp(720, 360, 1, Input.Buttons.LEFT);
			assertEquals(zoom * 2, p.currentZoom, 0.01f);
			// the pinch left no stroke behind
			assertEquals(0, p.mementoManager.getPosition());
		}));
	}

	@Test
	public void strokeThenUndoAndRedo() throws Exception {
		EditorHarness.run(h -> h.on(() -> {
			Pixly p = h.pixly;
			p.setPrimaryColor(1, 0, 0, 1);
			int before = p.getBackBuffer().getPixel(10, 53);
			stroke(p, 10, 20, 10); // image y 10 is row 53 of the back buffer
			assertEquals(Color.rgba8888(Color.RED), p.getBackBuffer().getPixel(10, 53));
			assertEquals(Color.rgba8888(Color.RED), p.getBackBuffer().getPixel(20, 53));
			assertEquals(before, p.getBackBuffer().getPixel(21, 53));
			Sprite undo = p.mementoManager.undoButton, redo = p.mementoManager.redoButton;
			tap(p, undo.getBoundingRectangle());
			assertEquals(before, p.getBackBuffer().getPixel(15, 53));
			tap(p, redo.getBoundingRectangle());
			assertEquals(Color.rgba8888(Color.RED), p.getBackBuffer().getPixel(15, 53));
		}));
	}
}
