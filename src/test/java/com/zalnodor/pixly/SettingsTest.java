package com.zalnodor.pixly;

import static com.zalnodor.pixly.UiSteps.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.zalnodor.pixly.desktop.EditorHarness;
import com.zalnodor.pixly.ui.Spinner;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.ui.Widget;

/** The 设置偏好 sheets write their fields, and what they save is read back at the next start. */
public class SettingsTest {
	static final Color BACKGROUND = new Color(0.2f, 0.4f, 0.6f, 1);

	/** The sheet behind a menu item, and its rows in the order it registered them. */
	static Array<Widget> open(EditorHarness h, String item) throws Exception {
		choose(h, item);
		return field(h.pixly.currentWorkspace, "addedWidgets");
	}

	static void ok(EditorHarness h) throws Exception {
		tap(h, field(h.pixly.currentWorkspace, "okBtn"));
		assertNull(h.pixly.currentWorkspace);
	}

	@SuppressWarnings("unchecked")
	static <T> void select(EditorHarness h, Widget row, T value) throws Exception {
		Spinner<T> s = (Spinner<T>) row;
		h.on(() -> s.callback.onChange(s.choosen, value));
	}

	@Test
	public void artboardSettings() throws Exception {
		EditorHarness.run(h -> {
			clearPreferences(h);
			Settings s = h.pixly.settings;
			Array<Widget> rows = open(h, "画板设置");
			tap(h, rows.get(0));
			assertTrue(s.miniMovesOnDraw);
			h.on(() -> { h.pixly.getBackBuffer().drawPixel(5, 5, Color.rgba8888(BACKGROUND)); h.pixly.read(h.pixly.getBackBuffer()); });
			tap(h, rows.get(2)); // the background colour, taken from the image: the sheet takes the taps again after it
			Ui.choose(h, 0);
			Ui.tap(h, Ui.pixel(h, 5, 5));
			Spinner<?> ratio = (Spinner<?>) rows.get(7);
			tap(h, ratio); // the 像素纵横比 list, the last row, opens where it can be seen
			Rectangle list = field(ratio, "cbounds");
			Ui.tapUp(h, list.x + list.width / 2, list.y + list.height - ratio.rect.height / 2); // 1:1, its first row
			assertEquals(new Vector2(1, 1), s.pixelAR);
			assertEquals(Gdx.graphics.getWidth() / h.pixly.currentZoom, h.pixly.camera.viewportWidth, 0.01f);
			ok(h);
		});
		EditorHarness.run(h -> {
			Settings s = h.pixly.settings;
			try {
				assertTrue(s.miniMovesOnDraw);
				assertEquals(BACKGROUND, s.backgroundColor);
				assertEquals(new Vector2(1, 1), s.pixelAR);
			} finally {
				clearPreferences(h);
			}
		});
	}

	/** The 透明网格尺寸 slider stands where the scale puts it: at 正常 with the selector's 正常, and where it was tapped when the sheet opens again. */
	@Test
	public void gridSizeSlider() throws Exception {
		EditorHarness.run(h -> {
			clearPreferences(h);
			VisualSlider grid = (VisualSlider) open(h, "画板设置").get(5);
			assertEquals("正常", grid.callback.getFormattedValue(grid.progress));
			Ui.tap(h, grid.rect);
			ok(h);
			open(h, "画板设置");
			assertEquals(0.5f, grid.progress, 0.01f);
			ok(h);
		});
	}

	/** Continuous rendering follows its toggle at once (the sheet saves nothing). */
	@Test
	public void performanceSettings() throws Exception {
		EditorHarness.run(h -> {
			Array<Widget> rows = open(h, "性能设置");
			tap(h, rows.get(1));
			assertTrue(h.pixly.settings.enableContinousRendering);
			assertTrue(h.call(() -> Gdx.graphics.isContinuousRendering()));
			tap(h, rows.get(1));
			assertFalse(h.call(() -> Gdx.graphics.isContinuousRendering()));
			ok(h);
		});
	}

	/** Rotation lock and immersive mode reach the ActionResolver when changed and again at the next start. */
	@Test
	public void uiSettings() throws Exception {
		boolean[] immersive = new boolean[1];
		EditorHarness.run(h -> {
			clearPreferences(h);
			Array<Widget> rows = open(h, "UI设置");
			immersive[0] = !h.pixly.settings.immersiveMode;
			select(h, rows.get(0), LockRotation.PORTRAIT);
			tap(h, rows.get(1));
			assertEquals("[updateRotationLock PORTRAIT, updateImmersiveMode " + immersive[0] + "]", h.ar.calls.subList(h.ar.calls.size() - 2, h.ar.calls.size()).toString());
			ok(h);
		});
		EditorHarness.run(h -> {
			try {
				assertTrue(h.ar.calls.contains("updateRotationLock PORTRAIT"));
				assertTrue(h.ar.calls.contains("updateImmersiveMode " + immersive[0]));
				assertEquals(LockRotation.PORTRAIT, h.pixly.settings.lockRotation);
			} finally {
				clearPreferences(h);
			}
		});
	}
}
