package com.zalnodor.pixly;

import static com.zalnodor.pixly.UiSteps.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.files.FileHandle;
import com.zalnodor.pixly.desktop.EditorHarness;
import com.zalnodor.pixly.ui.FileOpenDialog;
import com.zalnodor.pixly.ui.MultiAnswerDialog;

/** What the phone hands to Pixly (permission answers, memory trims, a lost GL context) and the 帮助 menu's ways out. */
public class PlatformTest {
	/** The storage permission answer reaches an open file dialog: a denial closes it with a message, a grant keeps it. */
	@Test
	public void permissionAnswer() throws Exception {
		EditorHarness.run(h -> {
			boolean[] canceled = new boolean[1];
			FileOpenDialog.FODCallback callback = new FileOpenDialog.FODCallback() {
				@Override public void triggerCancel() { canceled[0] = true; }
				@Override public void triggerLoad(FileHandle handle) {}
			};
			FileOpenDialog dialog = h.call(() -> new FileOpenDialog(h.pixly, "打开", callback, "png"));
			h.on(() -> h.pixly.panels.insert(0, dialog));
			assertEquals("checkFilesPermissionIfNecessary", h.ar.calls.get(h.ar.calls.size() - 1));
			h.pixly.writePermissionUpdated(true); // from Android's UI thread
			h.frames(1);
			assertFalse(dialog.done);
			h.pixly.writePermissionUpdated(false);
			h.frames(1);
			assertTrue(canceled[0]);
			assertEquals(1, h.pixly.panels.size);
			assertTrue(h.pixly.panels.first() instanceof MultiAnswerDialog);
		});
	}

	/** A moderate trim halves the undo history, a critical one drops it. */
	@Test
	public void trimMemory() throws Exception {
		EditorHarness.run(h -> {
			MementoManager history = h.pixly.mementoManager;
			h.on(() -> { for (int i = 0; i < 4; i++) h.pixly.clear(); });
			assertEquals(4, history.getSteps().size);
			h.pixly.trimMemoryModerate();
			h.frames(1);
			assertEquals(2, history.getSteps().size);
			h.pixly.trimMemoryCritical();
			h.frames(1);
			assertEquals(0, history.getSteps().size);
		});
	}

	/** After a lost context, resume builds the canvas again: a dot on a 48x40 image is still drawn where it was. */
	@Test
	public void lostContext() throws Exception {
		EditorHarness.run(h -> {
			h.on(() -> h.pixly.newArtboard(48, 40));
			int[] s = screenOf(h, 30.5f, 10.5f);
			tapAt(h, s[0], s[1]);
			h.ar.contextTrashed = true;
			h.on(() -> h.pixly.resume());
			assertEquals(0x000000FF, screenPixel(h, 30.5f, 10.5f));
			assertEquals(0xFFFFFFFF, screenPixel(h, 29.5f, 10.5f));
		});
	}

	@Test
	public void helpMenu() throws Exception {
		EditorHarness.run(h -> {
			choose(h, "赞助软件作者");
			assertTrue(h.pixly.panels.first() instanceof MultiAnswerDialog);
			choose(h, "查阅 Wiki");
			choose(h, "地图");
			choose(h, "反馈");
			assertEquals("[openURL http://guide.example/guide/?utm_source=in-app&utm_medium=main_menu&utm_campaign=guide, openURL https://roadmap.example/b/board, mail]",
					h.ar.calls.subList(h.ar.calls.size() - 3, h.ar.calls.size()).toString());
		});
	}
}
