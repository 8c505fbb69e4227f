package com.zalnodor.pixly;

import java.lang.reflect.Field;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.desktop.EditorHarness;
import com.zalnodor.pixly.ui.Widget;

/** Small steps the editor tests share: menu items, taps as a finger gives them, and reading the screen. */
public class UiSteps {
	/** Triggers the main-menu item whose label starts with name, as a tap on it does. */
	public static void choose(EditorHarness h, String name) throws Exception {
		h.on(() -> MenuAccess.trigger(h.pixly, name, 0));
	}

	/** A left-button tap at a screen point (y down). */
	public static void tapAt(EditorHarness h, int x, int y) throws Exception {
		h.on(() -> {
			h.pixly.touchDown(x, y, 0, Input.Buttons.LEFT);
			h.pixly.touchUp(x, y, 0, Input.Buttons.LEFT);
		});
	}

	/** A tap on the middle of a widget (its rect is y up). */
	public static void tap(EditorHarness h, Widget w) throws Exception {
		tapAt(h, (int) (w.rect.x + w.rect.width / 2), Gdx.graphics.getHeight() - (int) (w.rect.y + w.rect.height / 2));
	}

	/** The screen point (y down) over an image point (y up). */
	public static int[] screenOf(EditorHarness h, float x, float y) throws Exception {
		return h.call(() -> {
			Vector3 v = h.pixly.camera.project(new Vector3(x, y, 0));
			return new int[] { (int) v.x, Gdx.graphics.getHeight() - 1 - (int) v.y };
		});
	}

	/** Renders a frame and reads the screen's RGBA8888 over an image point. */
	public static int screenPixel(EditorHarness h, float x, float y) throws Exception {
		return h.call(() -> {
			Vector3 v = h.pixly.camera.project(new Vector3(x, y, 0));
			h.pixly.render();
			Pixmap p = Pixmap.createFromFrameBuffer((int) v.x, (int) v.y, 1, 1);
			int c = p.getPixel(0, 0);
			p.dispose();
			return c;
		});
	}

	/** A field of a widget the UI keeps to itself. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}

	/** Starts the preferences afresh (past the first run), as a test that needs defaults does. */
	public static void clearPreferences(EditorHarness h) throws Exception {
		h.on(() -> {
			Util.preferences.clear();
			Util.preferences.putInteger("prefLastBuild", Util.currentBuild);
			Util.preferences.flush();
		});
	}
}
