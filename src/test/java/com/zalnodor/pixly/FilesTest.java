/*
 * Runs the editor through EditorHarness against files in a fresh temporary folder: save as then
 * reopen, save back to an opened PNG, failed opens, frame import, sheet import, exit confirmation
 * and the backup restored at the next launch. Editor work mostly runs inside h.call or h.on
 * blocks, and the assertions sit outside them. Dialogs are answered by marking the front panel
 * done and calling its callback directly. makeDocument and describe work as a pair: a test builds
 * a known document, snapshots it as text, and compares that snapshot after the round trip.
 */
package com.zalnodor.pixly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.zalnodor.pixly.desktop.EditorHarness;
import com.zalnodor.pixly.ui.FileOpenDialog;
import com.zalnodor.pixly.ui.FileSaveDialog;
import com.zalnodor.pixly.ui.MultiAnswerDialog;
import com.zalnodor.pixly.ui.Panel;
import com.zalnodor.pixly.ui.YesNoDialog;
import com.zalnodor.pixly.ui.Widget;
import com.zalnodor.pixly.workspaces.ImportSheet;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Test;

/** The 文件 menu's open, import, save, exit and the backup of the open work, on files in a temporary folder. */
public class FilesTest {
	/** 5x3, 2 frames of 2 layers, opaque or clear pixels, durations 50 and 120 ms; frame 1's top layer hidden. */
	static void makeDocument(Pixly p) {
		// Transparency is set before the artboard is made, and describe's header records it, so a
		// round trip must keep the flag.
		p.setTransparency(true);
		p.newArtboard(5, 3);
		// One extra layer and one extra frame give the four cells that the loop below walks
		// through p.frames.
		p.addLayer(1);
		p.insertFrame(1, false);
		for (int i = 0; i < p.frames.size; i++) {
			Frame c = p.frames.get(i);
			// Cells 0 and 1 get 50 ms and cells 2 and 3 get 120 ms.
			c.duration = i < 2 ? 50 : 120;
			for (int y = 0; y < 3; y++)
				for (int x = 0; x < 5; x++)
					if ((x + y + i) % 3 != 0) c.backBuffer.drawPixel(x, y, (x * 50 << 24) | (y * 80 << 16) | (i * 60 << 8) | 0xff);
		}
		// Cell 3, frame 1's top layer, is hidden so that visibility is part of what must survive a
		// round trip.
		p.frames.get(3).visible = false;
		// The back buffers were written directly, so they are pushed to the frame sheet and the
		// current back buffer is read back before the document is saved or described.
		p.uploadFramesToFrameSheet();
		p.read(p.getBackBuffer());
	}

	/** Size, layers, transparency, and every cell's duration, visibility and pixels. */
	static String describe(Pixly p) {
		// The header comes first, then one line per cell: duration, visibility and every pixel row
		// by row as getPixel's RGBA8888 int in hex. A clear pixel prints as 0 and 0x320000ff
		// prints as 320000ff.
		StringBuilder s = new StringBuilder(p.imageWidth + "x" + p.imageHeight + " layers " + p.layerCount + " transparent " + p.useTransparency);
		for (Frame c : p.frames) {
			s.append('\n').append(c.duration).append(c.visible ? " shown" : " hidden");
			for (int y = 0; y < p.imageHeight; y++)
				for (int x = 0; x < p.imageWidth; x++) s.append(' ').append(Integer.toHexString(c.backBuffer.getPixel(x, y)));
		}
		return s.toString();
	}

	static String tempDir() throws Exception {
		return Files.createTempDirectory("pixly").toString();
	}

	/** Answers the save dialog in front with the file. */
	static void pickSave(Pixly p, FileHandle file) throws Exception {
		Panel d = p.panels.first();
		// The save dialog's callback is taken from its callback field by reflection; if the front
		// panel is not a FileSaveDialog, f.get throws instead of saving.
		Field f = FileSaveDialog.class.getDeclaredField("callback");
		f.setAccessible(true);
		// The dialog is marked done before its callback runs, the same order openDialog uses.
		d.done = true;
		((FileSaveDialog.FSDCallback) f.get(d)).triggerSave(file);
	}

	/** The open dialog in front, which closes. */
	static FileOpenDialog.FODCallback openDialog(Pixly p) {
		FileOpenDialog d = (FileOpenDialog) p.panels.first();
		d.done = true;
		return d.getCallback();
	}

	static void writePNG(String path, int w, int h, int rgba) {
		Pixmap p = new Pixmap(w, h, Pixmap.Format.RGBA8888);
		p.setColor(rgba);
		p.fill();
		// Pixel (1,0) differs from the fill so a test can tell the image was read without a shift
		// or flip; w must be at least 2.
		p.drawPixel(1, 0, 0x102030ff);
		PixmapIO.writePNG(Gdx.files.absolute(path), p);
		p.dispose();
	}

	static void tap(Pixly p, Widget w) {
		// Widget rects are y-up and touches are y-down. With a 480-pixel-high window and a rect at
		// y 100 of height 40, the centre 120 becomes touch y 360.
		int x = (int) (w.rect.x + w.rect.width / 2), y = Gdx.graphics.getHeight() - (int) (w.rect.y + w.rect.height / 2);
		p.touchDown(x, y, 0, Input.Buttons.LEFT);
		p.touchUp(x, y, 0, Input.Buttons.LEFT);
	}

	static Widget field(Object o, String name) throws Exception {
		// getDeclaredField looks only at o's own class, so the field must be declared there, not
		// inherited.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (Widget) f.get(o);
	}

	@Test
	public void saveAsThenOpenGivesBackFramesLayersAndDurations() throws Exception {
		String dir = tempDir();
		EditorHarness.run(h -> {
			String before = h.call(() -> {
				makeDocument(h.pixly);
				// There is unsaved work, and save() opens the dialog that pickSave then answers.
				h.pixly.changes = true;
				h.pixly.save();
				pickSave(h.pixly, Gdx.files.absolute(dir + "/walk.png"));
				return describe(h.pixly);
			});
			// Saving as walk.png writes both walk.png and walk.anim, and each one is passed to
			// scanMedia.
			assertTrue(h.ar.calls.contains("scanMedia " + dir + "/walk.png") && h.ar.calls.contains("scanMedia " + dir + "/walk.anim"));
			// This yields null, and fails, unless the save cleared changes; the title then names
			// the .anim file, not the .png that was chosen.
			assertEquals("walk.anim", h.call(() -> h.pixly.changes ? null : h.pixly.handles.getTitle()));
			String opened = h.call(() -> {
				// A different 8x8 document replaces the saved one first, so a match below can only
				// come from reading walk.anim.
				h.pixly.newArtboard(8, 8);
				h.pixly.openFile();
				openDialog(h.pixly).triggerLoad(Gdx.files.absolute(dir + "/walk.anim"));
				return describe(h.pixly);
			});
			assertEquals(before, opened);
		});
	}

	@Test
	public void saveWritesBackToTheOpenedImage() throws Exception {
		String dir = tempDir();
		EditorHarness.run(h -> {
			// A 4x4 red PNG, with the 0x102030ff mark at (1,0), is written to disk before it is
			// opened.
			h.on(() -> writePNG(dir + "/one.png", 4, 4, 0xff0000ff));
			h.on(() -> {
				h.pixly.openFile(Gdx.files.absolute(dir + "/one.png"));
				h.pixly.getBackBuffer().drawPixel(2, 3, 0x00ff00ff);
				h.pixly.changes = true;
				// The document came from one.png, so save writes there; the next assertion checks
				// that no dialog opened.
				h.pixly.save();
			});
			assertEquals(0, (int) h.call(() -> h.pixly.panels.size));
			assertEquals(0x00ff00ff, (int) h.call(() -> {
				Pixmap saved = new Pixmap(Gdx.files.absolute(dir + "/one.png"));
				int c = saved.getPixel(2, 3);
				saved.dispose();
				// This returns 0 while changes is still set, so the check also proves that save
				// cleared it.
				return h.pixly.changes ? 0 : c;
			}));
		});
	}

	@Test
	public void missingOrUnreadableFileIsReportedAndKeepsTheDocument() throws Exception {
		String dir = tempDir();
		// Three bytes that are not a PNG, plus an .anim holding only an empty root element;
		// none.png does not exist at all.
		Files.write(new java.io.File(dir, "bad.png").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new java.io.File(dir, "bad.anim").toPath(), "<Animation version=\"1.5\"/>".getBytes());
		EditorHarness.run(h -> {
			String before = h.call(() -> {
				makeDocument(h.pixly);
				return describe(h.pixly);
			});
			for (String name : new String[] { "none.png", "bad.png", "bad.anim" }) {
				boolean reported = h.call(() -> {
					h.pixly.openFile(Gdx.files.absolute(dir + "/" + name));
					// Each failure must leave exactly one panel, a MultiAnswerDialog, and the
					// panels are cleared so the next name starts with none.
					boolean r = h.pixly.panels.size == 1 && h.pixly.panels.first() instanceof MultiAnswerDialog;
					h.pixly.panels.clear();
					return r;
				});
				assertTrue(name, reported);
				// After every failed open, the document built before stays as it was.
				assertEquals(name, before, h.call(() -> describe(h.pixly)));
			}
		});
	}

	@Test
	public void importFramesAppendsThemAsOneUndoStepEach() throws Exception {
		String dir = tempDir();
		EditorHarness.run(h -> {
			int[] counts = h.call(() -> {
				writePNG(dir + "/a.png", 5, 3, 0x11223344);
				writePNG(dir + "/b.png", 5, 3, 0x556677ff);
				makeDocument(h.pixly);
				h.pixly.importFrames();
				// Two files picked at once become two new frames, taking the count from 2 to 4.
				openDialog(h.pixly).triggerLoadVarious(Gdx.files.absolute(dir + "/a.png"), Gdx.files.absolute(dir + "/b.png"));
				int added = h.pixly.getFrameCount();
				// One undo takes the count from 4 to 3, so each imported file was its own undo
				// step.
				h.pixly.mementoManager.undoStep();
				// Cell 4 still holds a.png: its fill 0x11223344, alpha 0x44 included, at (3,2) and
				// its mark at (1,0).
				return new int[] { added, h.pixly.getFrameCount(), h.pixly.frames.get(4).backBuffer.getPixel(3, 2), h.pixly.frames.get(4).backBuffer.getPixel(1, 0) };
			});
			assertEquals(4, counts[0]);
			assertEquals(3, counts[1]);
			assertEquals(0x11223344, counts[2]);
			assertEquals(0x102030ff, counts[3]);
		});
	}

	@Test
	public void openSheetCutsTheImageInTheImportSheetWorkspace() throws Exception {
		String dir = tempDir();
		EditorHarness.run(h -> {
			h.on(() -> {
				// Two 32x32 frames 2 apart inside a 1-pixel margin of the flag colour (the pixel at 0,0), each with a mark near its top left.
				Pixmap sheet = new Pixmap(67, 34, Pixmap.Format.RGBA8888);
				sheet.setColor(0xffffffff);
				sheet.fill();
				sheet.setColor(0x336699ff);
				sheet.fillRectangle(1, 1, 32, 32);
				// The width 67 is a 1-pixel margin + 32 + a 2-pixel gap + 32; the height 34 is 32
				// with one pixel above and one below.
				sheet.fillRectangle(35, 1, 32, 32);
				// Sheet pixel (2,1) lands at (1,0) of frame 0 and sheet pixel (35,3) at (0,2) of
				// frame 1, the two pixels the final assertion reads.
				sheet.drawPixel(2, 1, 0x102030ff);
				sheet.drawPixel(35, 3, 0x405060ff);
				PixmapIO.writePNG(Gdx.files.absolute(dir + "/sheet.png"), sheet);
				sheet.dispose();
				h.pixly.openSheet();
				openDialog(h.pixly).triggerLoad(Gdx.files.absolute(dir + "/sheet.png"));
			});
			assertTrue(h.call(() -> h.pixly.currentWorkspace instanceof ImportSheet));
			// One frame passes before the load widget's rect is read and tapped.
			h.frames(1);
			Widget load = h.call(() -> field(h.pixly.currentWorkspace, "load"));
			h.on(() -> tap(h.pixly, load));
			assertEquals("32x32 2 102030ff 405060ff", h.call(() -> h.pixly.imageWidth + "x" + h.pixly.imageHeight + " " + h.pixly.getFrameCount() + " "
					+ Integer.toHexString(h.pixly.frames.get(0).backBuffer.getPixel(1, 0)) + " " + Integer.toHexString(h.pixly.frames.get(1).backBuffer.getPixel(0, 2))));
		});
	}

	@Test
	public void exitAsksBeforeLosingChanges() throws Exception {
		EditorHarness.run(h -> {
			YesNoDialog ask = h.call(() -> {
				h.pixly.changes = true;
				h.pixly.exit();
				return (YesNoDialog) h.pixly.panels.first();
			});
			// Screen height minus the dialog's bottom gives its bottom edge in y-down coordinates,
			// and dp8 + 2 above that edge is the row where both answers are tapped.
			float y = Gdx.graphics.getHeight() - ask.rect.y - Util.dp8 - 2;
			h.on(() -> h.pixly.touchDown(Gdx.graphics.getWidth() / 2 + (int) Util.dp8 + 2, (int) y, 0, Input.Buttons.LEFT)); // 否
			h.frames(1);
			// Declining closes the dialog and keeps the unsaved changes.
			assertTrue(h.call(() -> h.pixly.panels.size == 0 && h.pixly.changes));
			h.on(() -> {
				h.pixly.exit();
				h.pixly.touchDown((int) (h.pixly.panels.first().rect.x + Util.dp16 + 2), (int) y, 0, Input.Buttons.LEFT); // 是
			});
			// After yes the editor stops, so waiting for two more frames throws
			// InterruptedException; if the wait returns normally, the test fails.
			try {
				h.frames(2);
				fail("the editor still runs");
			} catch (InterruptedException stopped) {
			}
		});
	}

	@Test
	public void backupBringsBackTheWorkAtTheNextLaunch() throws Exception {
		String dir = tempDir();
		String[] before = new String[1];
		EditorHarness.run(h -> h.on(() -> {
			makeDocument(h.pixly);
			// Saving as kept.png names the document kept.anim, and the pixel drawn afterwards is
			// unsaved work that only the backup can carry.
			h.pixly.saveAs(Gdx.files.absolute(dir + "/kept.png"));
			h.pixly.frames.get(2).backBuffer.drawPixel(0, 0, 0xabcdefff);
			h.pixly.changes = true;
			before[0] = describe(h.pixly);
		}));
		// A second launch restores from the backup: same cells, same title, changes still set and
		// loadedFromBackup true.
		EditorHarness.restore(h -> {
			assertEquals(before[0], h.call(() -> describe(h.pixly)));
			assertEquals("kept.anim true true", h.call(() -> h.pixly.handles.getTitle() + " " + h.pixly.changes + " " + h.pixly.loadedFromBackup));
			// Changes are cleared so the third launch below finds a backup with no unsaved work.
			h.on(() -> h.pixly.changes = false);
		});
		// Without changes the backup is the file last saved: it opens again, unchanged.
		EditorHarness.restore(h -> assertEquals("kept.anim false", h.call(() -> h.pixly.handles.getTitle() + " " + h.pixly.changes)));
	}
}
