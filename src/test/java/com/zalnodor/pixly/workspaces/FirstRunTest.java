package com.zalnodor.pixly.workspaces;

import static com.zalnodor.pixly.UiSteps.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.zalnodor.pixly.Pixly;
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
			assertTrue(h.pixly.currentWorkspace instanceof Tutorial);
			tapAt(h, 100, Gdx.graphics.getHeight() - 50); // Take me there! (lower left)
			h.frames(1);
			assertEquals("openURL http://wiki.example/guide/", h.ar.calls.get(h.ar.calls.size() - 1));
			assertEquals(0, h.pixly.panels.size);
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

	/** Tap to go on, pan, zoom in, tap again; ESC leaves. */
	@Test
	public void tutorialFirstSteps() throws Exception {
		EditorHarness.firstRun(h -> {
			Pixly p = h.pixly;
			tapAt(h, Gdx.graphics.getWidth() - 100, Gdx.graphics.getHeight() - 50); // 我已经看过它了 (lower right)
			h.frames(1);
			assertTrue(h.ar.calls.stream().noneMatch(c -> c.startsWith("openURL")));
			Tutorial t = (Tutorial) p.currentWorkspace;
			assertEquals(0, t.state);
			tapAt(h, 640, 360);
			assertEquals(1, t.state);
			h.on(() -> {
				p.touchDown(640, 360, 0, Input.Buttons.LEFT);
				p.touchDragged(320, 360, 0);
				p.touchUp(320, 360, 0, Input.Buttons.LEFT);
			});
			Thread.sleep(2500); // each goal met moves on by itself after 1.5 s
			assertEquals(2, (int) h.call(() -> t.state));
			h.on(() -> p.scrolled(0, -1));
			Thread.sleep(2500);
			assertEquals(3, (int) h.call(() -> t.state));
			tapAt(h, 640, 360);
			assertEquals(4, t.state);
			h.on(() -> p.keyDown(Input.Keys.ESCAPE)); // leaves the tutorial, not the editor
			h.frames(1);
			assertNull(p.currentWorkspace);
		});
	}
}
