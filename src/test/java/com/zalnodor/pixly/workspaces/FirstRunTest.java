package com.zalnodor.pixly.workspaces;

import static com.zalnodor.pixly.UiSteps.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.zalnodor.pixly.Docs;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Ui;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.desktop.EditorHarness;
import com.zalnodor.pixly.ui.Changelog;
import com.zalnodor.pixly.ui.WelcomeDialog;

/** The welcome dialog and the tutorial on the first run, the changelog on the first run of a newer build. */
public class FirstRunTest {
	@Test
	public void welcomeShowsOnce() throws Exception {
		EditorHarness.firstRun(h -> {
			assertTrue(h.pixly.panels.first() instanceof WelcomeDialog);
			assertNull(h.pixly.currentWorkspace); // the tutorial waits for the dialog
			tapAt(h, 100, Gdx.graphics.getHeight() - 50); // Take me there! (lower left)
			h.frames(1);
			assertEquals("openURL http://wiki.example/guide/", h.ar.calls.get(h.ar.calls.size() - 1));
			assertEquals(0, h.pixly.panels.size);
			assertTrue(h.pixly.currentWorkspace instanceof Tutorial);
			h.on(() -> h.pixly.keyDown(Input.Keys.ESCAPE)); // leaves the tutorial, not the editor
			h.frames(1);
			assertNull(h.pixly.currentWorkspace);
		});
		EditorHarness.run(h -> {
			assertEquals(0, h.pixly.panels.size);
			assertNull(h.pixly.currentWorkspace);
		});
	}

	@Test
	public void changelogOnNewerBuild() throws Exception {
		EditorHarness.run(h -> h.on(() -> {
			Util.preferences.putInteger("prefLastBuild", Util.currentBuild - 1);
			Util.preferences.flush();
		}));
		EditorHarness.run(h -> {
			assertTrue(h.pixly.panels.first() instanceof Changelog);
			tapAt(h, 640, 360);
			h.frames(1);
			assertEquals(0, h.pixly.panels.size);
		});
		EditorHarness.run(h -> assertEquals(0, h.pixly.panels.size));
	}

	/** Walked as a person does: taps to go on, a pan, a zoom, the toolbar, three strokes, the colour panel and editor; a tap at the end leaves. */
	@Test
	public void tutorialToTheEnd() throws Exception {
		EditorHarness.firstRun(h -> {
			Pixly p = h.pixly;
			float[] mid = { 640, 360 };
			tapAt(h, Gdx.graphics.getWidth() - 100, Gdx.graphics.getHeight() - 50); // 我已经看过它了 (lower right)
			h.frames(1);
			assertTrue(h.ar.calls.stream().noneMatch(c -> c.startsWith("openURL")));
			Tutorial t = (Tutorial) p.currentWorkspace;
			Ui.tap(h, mid);
			Ui.tap(h, 640, 360, 320, 360); // pans
			Thread.sleep(2500); // each goal met moves on by itself after 1.5 s
			h.on(() -> p.scrolled(0, -1)); // zooms in
			Thread.sleep(2500);
			Ui.tap(h, mid);
			Ui.tap(h, ((Sprite) field(p.toolbar, "openButton")).getBoundingRectangle()); // the toolbar button (state 4 hides the bar)
			Ui.tap(h, Util.dp32, (Util.dp48 + Util.dp8) * 2.5f); // the pencil: its group opens
			Ui.tap(h, Util.dp64 + Util.dp24, (Util.dp48 + Util.dp8) * 2.5f); // the rainbow brush
			h.frames(1);
			assertEquals(6, t.state);
			float[] a = Ui.pixel(h, 28, 28), b = Ui.pixel(h, 36, 28);
			for (int i = 0; i < 3; i++) Ui.tap(h, a[0], a[1] + i * Util.dp8, b[0], b[1] + i * Util.dp8); // three strokes
			h.frames(2); // on the desktop 7 goes on to 10
			Ui.tap(h, mid);
			Ui.tap(h, mid);
			Ui.tap(h, Ui.swatch(h)); // the colour panel opens
			h.frames(1);
			for (int i = 0; i < 3; i++) Ui.tap(h, mid); // and stays open
			Ui.tapUp(h, Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi / 2, Util.dp8 * 1.5f + Util.dp48 * 1.5f); // the primary colour
			for (int i = 0; i < 4; i++) Ui.tap(h, mid);
			assertEquals(21, t.state);
			assertEquals(0, p.colorDialog.colorEditing); // the colour editor is still open
			Ui.commit(h);
			h.frames(1);
			for (int i = 0; i < 4; i++) Ui.tap(h, mid);
			assertEquals(26, t.state);
			int[] before = h.call(() -> Docs.px(p));
			float[] c = Ui.pixel(h, 28, 44), d = Ui.pixel(h, 36, 44);
			Ui.tap(h, c[0], c[1], d[0], d[1]);
			assertNull(p.currentWorkspace);
			assertArrayEquals(before, h.call(() -> Docs.px(p))); // the stroke that leaves paints nothing
		});
	}
}
