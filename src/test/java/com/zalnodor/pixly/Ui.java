package com.zalnodor.pixly;

import java.io.File;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.desktop.DesktopActionResolver;
import com.zalnodor.pixly.desktop.EditorHarness;
import com.zalnodor.pixly.ui.PalettePicker;
import com.zalnodor.pixly.ui.QuickList;

/** Taps through Pixly's input routing (screen coordinates, y down) and the palette files of the colour tests. */
public class Ui {
	/** Presses at the first point, drags through the next ones and releases at the last (x, y pairs). */
	public static void drag(EditorHarness h, int button, float... xy) throws Exception {
		h.on(() -> {
			int n = xy.length;
			h.pixly.touchDown((int) xy[0], (int) xy[1], 0, button);
			for (int i = 2; i < n; i += 2) h.pixly.touchDragged((int) xy[i], (int) xy[i + 1], 0);
			h.pixly.touchUp((int) xy[n - 2], (int) xy[n - 1], 0, button);
		});
	}

	public static void tap(EditorHarness h, float... xy) throws Exception {
		drag(h, Input.Buttons.LEFT, xy);
	}

	/** Taps at (x, y) with y counted up from the bottom, as widget rectangles are. */
	public static void tapUp(EditorHarness h, float x, float y) throws Exception {
		tap(h, x, Gdx.graphics.getHeight() - y);
	}

	/** Taps the middle of a widget rectangle. */
	public static void tap(EditorHarness h, Rectangle r) throws Exception {
		tapUp(h, r.x + r.width / 2, r.y + r.height / 2);
	}

	/** The screen point over the middle of image pixel (x, y), y counted from the image's top row. */
	public static float[] pixel(EditorHarness h, int x, int y) throws Exception {
		return h.call(() -> {
			Vector3 v = h.pixly.camera.project(new Vector3(x + 0.5f, h.pixly.imageHeight - y - 0.5f, 0));
			return new float[] { v.x, Gdx.graphics.getHeight() - v.y };
		});
	}

	/** The middle of the colour swatch button at the bottom right (landscape). */
	public static float[] swatch(EditorHarness h) {
		float right = h.pixly.layerEditor.isShowing() && !h.pixly.layerEditor.isMinimized() ? h.pixly.layerEditor.rect.x : Gdx.graphics.getWidth();
		return new float[] { right - Util.dp8 - Util.dp24, Gdx.graphics.getHeight() - Util.dp8 - Util.dp24 };
	}

	/** Taps the swatch (the opacity panel opens), then the primary colour there (the colour editor opens). */
	public static void editPrimary(EditorHarness h) throws Exception {
		tap(h, swatch(h));
		tapUp(h, Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi / 2, Util.dp8 * 1.5f + Util.dp48 * 1.5f);
	}

	/** In the colour editor: taps bar row (0 at the bottom) at fraction f of its length. */
	public static void bar(EditorHarness h, int row, float f) throws Exception {
		tapUp(h, Util.dp8 + f * (Gdx.graphics.getWidth() - Util.dp8 * 2), Util.dp8 * (row + 1) + Util.dp48 * row + Util.dp12);
	}

	/** In the colour editor: enters a hex colour through the Hex button. */
	public static void hex(EditorHarness h, String hex) throws Exception {
		answer(hex);
		tap(h, h.pixly.colorDialog.hexColor.rect);
		h.on(() -> {});
	}

	/** Taps the colour editor's new colour, which commits the edit. */
	public static void commit(EditorHarness h) throws Exception {
		tap(h, h.pixly.colorDialog.currentColorRect);
	}

	/** Chooses row i of the list in front, as a tap on that row does. */
	public static void choose(EditorHarness h, int i) throws Exception {
		h.on(() -> {
			QuickList list = (QuickList) h.pixly.panels.first();
			list.done = true;
			list.callback.triggerChoose(i);
		});
		h.on(() -> {}); // an answer to a text prompt it opened comes first
	}

	/** Answers the next text prompts. */
	public static void answer(String... texts) {
		for (String t : texts) DesktopActionResolver.textAnswers.add(t);
	}

	/** Runs a main-menu item by its label. */
	public static void menu(EditorHarness h, String name) throws Exception {
		h.on(() -> MenuAccess.trigger(h.pixly, name, 0));
	}

	public static Palette palette(EditorHarness h, String name) throws Exception {
		return h.call(() -> {
			for (Palette p : h.pixly.palettes)
				if (p.name.equals(name)) return p;
			return null;
		});
	}

	/** In the palette picker that is open (the top panel), taps the second colour of its palette. */
	public static void pickSecondColour(EditorHarness h) throws Exception {
		PalettePicker picker = (PalettePicker) h.pixly.panels.peek();
		float top = picker.rect.y + picker.rect.height - picker.palettes.rect.height - Util.dp4 - Util.dp8;
		tapUp(h, Util.dp8 + Util.dp20 * 1.5f, top - (Util.dp8 + Util.dp20) * 0.5f);
	}

	/** The file a palette of the user's named name has. */
	public static File paletteFile(String name) {
		return new File(System.getProperty("user.home"), "Pixly/palettes/" + name + ".pal");
	}

	/** Deletes the palette files the tests made: their names start with "test-". */
	public static void deleteTestPalettes() {
		File[] files = new File(System.getProperty("user.home"), "Pixly/palettes").listFiles();
		if (files != null) for (File f : files)
			if (f.getName().startsWith("test-")) f.delete();
	}
}
