/*
 * Drives the palette side panel and the palette manager of a running editor through taps, checking
 * colour picks, loading each palette format, importing a copy, exporting, renaming, deleting,
 * reordering colours, palettes kept across a restart, and a system palette's refusal of edits.
 * Most manager tests start from manage, which creates a palette of the user's and opens the
 * manager on it. Work on editor state runs inside h.on, while taps go through the Ui helpers.
 * Dialogs that would need a real file pick get their callback fired directly instead.
 */
package com.zalnodor.pixly.ui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.Array;
import com.zalnodor.pixly.Palette;
import com.zalnodor.pixly.Ui;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.desktop.EditorHarness;
import org.junit.After;
import org.junit.Test;

/** The palette side panel, the palette manager and the palettes of the user's on disk (external Pixly/palettes/). */
public class PalettesTest {
	/**
	 * Runs after every test, passed or failed, so palettes saved to disk by one test do not show
	 * up in a later EditorHarness run.
	 */
	@After
	public void deletePalettes() {
		Ui.deleteTestPalettes();
	}

	/** Taps cell i of the side panel's palette (4 to a row). */
	static void cell(EditorHarness h, int i, int button) throws Exception {
		PaletteViewer v = h.pixly.paletteViewer;
		// step is the cell pitch, a dp20 cell plus a dp8 gap; top is the y-up height just under
		// the spinner at the panel's top.
		float step = Util.dp8 + Util.dp20, top = v.rect.y + v.rect.height - v.palettes.rect.height - Util.dp4 - Util.dp8;
		// Height minus top turns it into a y-down touch row. For i = 6 this gives column 6 % 4 = 2
		// and row 6 / 4 = 1, so x = dp8 + 2 steps and y sits 1.5 steps below top.
		Ui.drag(h, button, Util.dp8 + step * (i % 4), Gdx.graphics.getHeight() - top + step * (i / 4 + 0.5f));
	}

	/** Creates a palette of the user's, shows it in the side panel and opens the manager on it ("..."). */
	static Palette manage(EditorHarness h, String name, Color... colors) throws Exception {
		h.on(() -> {
			// The new palette is the last in palettes, so peek finds it; choosing it in the
			// spinner before the taps makes the manager open on it.
			h.pixly.createOwnPalette(name, false, colors);
			h.pixly.paletteViewer.palettes.choosen = h.pixly.palettes.peek();
		});
		Ui.tap(h, Ui.swatch(h));
		Ui.tap(h, h.pixly.paletteViewer.manager.rect);
		return h.pixly.palettes.peek();
	}

	/** Taps 编辑 in the manager and chooses item i of its list. */
	static void edit(EditorHarness h, int i) throws Exception {
		// The list's items are picked by index: 0 rename, 1 delete, 2 swap colours, 3 delete
		// colours, 4 organise colours.
		Ui.tap(h, h.pixly.paletteManager.editPalette.rect);
		Ui.choose(h, i);
	}

	/** Taps colour i of the manager's table (16 to a row). */
	static void table(EditorHarness h, int i) throws Exception {
		// Column i % 16 and row i / 16, at the cell's centre; rows count down from the table's top
		// because rects are y-up. For i = 2, x is 2.5/16 across and y is half a cell below the
		// top.
		for (Widget w : h.pixly.paletteManager.children)
			if (w instanceof ColorsTable)
				Ui.tapUp(h, w.rect.x + w.rect.width * (i % 16 + 0.5f) / 16, w.rect.y + w.rect.height * (1 - (i / 16 + 0.5f) / 16));
	}

	/** Opens the file in the file dialog in front, as a tap on it does. */
	static void open(EditorHarness h, FileHandle file) throws Exception {
		h.on(() -> {
			// The cast throws if the panel in front is not a FileOpenDialog, which flags a tap
			// that opened something else.
			FileOpenDialog dialog = (FileOpenDialog) h.pixly.panels.first();
			dialog.done = true;
			dialog.getCallback().triggerLoad(file);
		});
	}

	@Test
	public void sidePanel() throws Exception {
		EditorHarness.run(h -> {
			Array<Color> standard = h.pixly.palettes.first().colors;
			Ui.tap(h, Ui.swatch(h)); // the side panel shows with the opacity panel
			cell(h, 1, Input.Buttons.LEFT);
			assertEquals(standard.get(1), h.pixly.primaryColor);
			cell(h, 6, Input.Buttons.RIGHT);
			assertEquals(standard.get(6), h.pixly.secondaryColor);
			// the spinner switches palettes; "..." opens the manager
			PaletteViewer v = h.pixly.paletteViewer;
			Ui.tap(h, v.palettes.rect);
			Ui.tapUp(h, v.palettes.rect.x + Util.dp8, v.palettes.rect.y - v.palettes.rect.height * 1.5f); // the second palette
			assertSame(h.pixly.palettes.get(1), v.palettes.choosen);
			Ui.tap(h, v.manager.rect);
			assertSame(h.pixly.paletteManager, h.pixly.panels.first());
		});
	}

	@Test
	public void holdAColourForAPaintBottle() throws Exception {
		EditorHarness.run(h -> {
			Ui.tap(h, Ui.swatch(h));
			PaletteViewer v = h.pixly.paletteViewer;
			// Same row as cell 0 in cell(): dp12 equals the dp4 + dp8 there, and x = dp8 is the
			// left edge of the first cell.
			float step = Util.dp8 + Util.dp20, y = Gdx.graphics.getHeight() - (v.rect.y + v.rect.height - v.palettes.rect.height - Util.dp12) + step * 0.5f;
			h.on(() -> h.pixly.touchDown((int) Util.dp8, (int) y, 0, Input.Buttons.LEFT));
			Thread.sleep(1000); // held still: no frame is asked for meanwhile
			h.on(() -> h.pixly.touchUp((int) Util.dp8, (int) y, 0, Input.Buttons.LEFT)); // not moved either
			assertEquals(h.pixly.palettes.first().colors.first(), h.pixly.lcm.colors.first().color);
			assertNotEquals(1, h.pixly.lcm.state); // let go: no longer dragged (1) with the pointer
		});
	}

	@Test
	public void loadEachFormat() throws Exception {
		File dir = Files.createTempDirectory("palettes").toFile();
		String[] files = { "a.pal", "b.act", "c.aco", "d.gpl", "e.png" };
		// deleteOnExit removes paths in reverse order of registration, so registering the
		// directory first lets it be deleted after the files in it are gone.
		dir.deleteOnExit();
		for (String name : files) new File(dir, name).deleteOnExit();
		Files.write(new File(dir, "a.pal").toPath(), "JASC-PAL\n0100\n2\n255 0 0\n0 255 0\n".getBytes());
		byte[] act = new byte[768];
		act[2] = (byte) 255;
		Files.write(new File(dir, "b.act").toPath(), act);
		Files.write(new File(dir, "c.aco").toPath(), new byte[] { 0, 1, 0, 1, 0, 0, (byte) 255, (byte) 255, 0, 0, 0, 0, 0, 0 });
		Files.write(new File(dir, "d.gpl").toPath(), "GIMP Palette\nName: gimp\n#\n  0 255   0\tgreen\n".getBytes());
		EditorHarness.run(h -> {
			h.on(() -> {
				// Two pixels, one per colour; the loaded palette keeps both in order, as checked
				// below.
				Pixmap png = new Pixmap(2, 1, Pixmap.Format.RGBA8888);
				png.drawPixel(0, 0, 0xff0000ff);
				png.drawPixel(1, 0, 0x00ff00ff);
				PixmapIO.writePNG(new FileHandle(new File(dir, "e.png")), png);
			});
			// The manager must be open for its load button; the palette made here only hosts it.
			manage(h, "test-any", Color.WHITE);
			String[] names = { "a", "b", "c", "gimp", "e" };
			String[] colors = { "ff0000ff", "0000ffff", "ff0000ff", "00ff00ff", "ff0000ff" };
			// Each round opens the load list, picks 载入 and feeds one file; the loaded palette
			// becomes the last and the manager's choice. Its name is the file's base name, except
			// the GIMP file, which takes its Name header.
			for (int i = 0; i < files.length; i++) {
				Ui.tap(h, h.pixly.paletteManager.loadPalette.rect);
				Ui.choose(h, 0); // 载入
				open(h, new FileHandle(new File(dir, files[i])));
				Palette p = h.pixly.palettes.peek();
				assertEquals(names[i], p.name);
				assertEquals(colors[i], p.colors.first().toString());
				assertSame(p, h.pixly.paletteManager.palettes.choosen);
			}
			// 768 bytes at three per colour give the 256 colours the .act file holds.
			assertEquals(256, Ui.palette(h, "b").colors.size);
			assertEquals("[ff0000ff, 00ff00ff]", Ui.palette(h, "e").colors.toString());
			assertFalse(Ui.paletteFile("gimp").exists()); // loaded, not kept
		});
	}

	@Test
	public void importACopy() throws Exception {
		// 导入副本 keeps the palette on disk under its Name header, owned by the user, and the check
		// reads that file back as JASC.
		File gpl = File.createTempFile("test", ".gpl");
		gpl.deleteOnExit();
		Files.write(gpl.toPath(), "GIMP Palette\nName: test-imported\n 0 0 255 blue\n".getBytes());
		EditorHarness.run(h -> {
			manage(h, "test-any", Color.WHITE);
			Ui.tap(h, h.pixly.paletteManager.loadPalette.rect);
			Ui.choose(h, 1); // 导入副本
			open(h, new FileHandle(gpl));
			Palette p = h.pixly.palettes.peek();
			assertTrue(p.owns);
			assertEquals("[0000ffff]", Palette.loadJASC(new FileHandle(Ui.paletteFile("test-imported")).read(), "").colors.toString());
		});
	}

	@Test
	public void exportAsPal() throws Exception {
		File out = File.createTempFile("export", ".pal");
		out.deleteOnExit();
		EditorHarness.run(h -> {
			Palette p = manage(h, "test-export", Color.RED, Color.BLUE);
			Ui.tap(h, h.pixly.paletteManager.exportPalette.rect);
			h.on(() -> {
				FileSaveDialog save = (FileSaveDialog) h.pixly.panels.first();
				// done is set before the callback fires, as the save button would leave it.
				save.done = true; // as its 保存 button does
				save.callback.triggerSave(new FileHandle(out));
			});
			assertEquals(p.colors, Palette.loadJASC(new FileHandle(out).read(), "").colors);
		});
	}

	@Test
	public void rename() throws Exception {
		EditorHarness.run(h -> {
			Palette p = manage(h, "test-old", Color.RED);
			// The text answer must be queued before the rename item is chosen, since choosing it
			// asks for the new name at once.
			Ui.answer("test-new");
			edit(h, 0); // 重命名调色板
			assertEquals("test-new", p.name);
			assertFalse(Ui.paletteFile("test-old").exists());
			assertTrue(Ui.paletteFile("test-new").exists());
		});
	}

	@Test
	public void delete() throws Exception {
		EditorHarness.run(h -> {
			Palette p = manage(h, "test-gone", Color.RED);
			edit(h, 1); // 删除调色板
			YesNoDialog question = (YesNoDialog) h.pixly.panels.first();
			// Taps just inside the yes button's lower-left corner; after the delete the manager
			// falls back to the first palette.
			Ui.tapUp(h, question.yes.rect.x + Util.dp8, question.yes.rect.y + Util.dp8);
			assertFalse(h.pixly.palettes.contains(p, true));
			assertFalse(Ui.paletteFile("test-gone").exists());
			assertSame(h.pixly.palettes.first(), h.pixly.paletteManager.palettes.choosen);
		});
	}

	@Test
	public void reorderAndDeleteColours() throws Exception {
		EditorHarness.run(h -> {
			Palette p = manage(h, "test-order", Color.RED, Color.GREEN, Color.BLUE);
			// Tapping colour 0 and then colour 2 swaps red and blue; okEdit commits the change.
			edit(h, 2); // 切换颜色: tap two colours to swap them
			table(h, 0);
			table(h, 2);
			Ui.tap(h, h.pixly.paletteManager.okEdit.rect);
			assertEquals("[0000ffff, 00ff00ff, ff0000ff]", p.colors.toString());
			edit(h, 3); // 删除颜色
			// Removes index 1, the green left in the middle by the swap.
			table(h, 1);
			Ui.tap(h, h.pixly.paletteManager.okEdit.rect);
			assertEquals("[0000ffff, ff0000ff]", p.colors.toString());
			edit(h, 4); // 自动组织颜色
			// Sorting by R, G, B puts red before blue.
			Ui.choose(h, 0); // R, G, B
			assertEquals("[ff0000ff, 0000ffff]", p.colors.toString());
		});
	}

	@Test
	public void userPalettesComeBackAfterARestart() throws Exception {
		// The second run's new editor must find the palette with both colours, which it can only
		// get from what the first run left on disk.
		EditorHarness.run(h -> h.on(() -> {
			h.pixly.createOwnPalette("test-kept", false, Color.RED);
			h.pixly.palettes.peek().addColor(Color.GREEN); // as saving a colour to it does
		}));
		EditorHarness.run(h -> {
			Palette p = Ui.palette(h, "test-kept");
			assertEquals("[ff0000ff, 00ff00ff]", p.colors.toString());
			assertFalse(h.pixly.isSystemPalette(p));
		});
	}

	@Test
	public void aSystemPaletteRefusesEdits() throws Exception {
		EditorHarness.run(h -> {
			Ui.tap(h, Ui.swatch(h));
			Ui.tap(h, h.pixly.paletteViewer.manager.rect);
			Ui.tap(h, h.pixly.paletteManager.editPalette.rect);
			assertSame(h.pixly.paletteManager, h.pixly.panels.first()); // no edit list
			// The refusal shows only as this toast, with the manager still in front.
			assertEquals("你无法编辑软件默认调色板", h.pixly.basicToast.text);
		});
	}

	@Test
	public void colourRampSavedAsAPalette() throws Exception {
		EditorHarness.run(h -> {
			h.on(() -> h.pixly.setPrimaryColor(0.2f, 0.4f, 0.8f, 1)); // the base colour
			Ui.menu(h, "生成颜色渐变坡度表");
			// The point lies dp8 + dp24 below the screen's top and 1.5 dp48phi2 + 2 dp8 left of
			// its right edge, where the ramp's 保存 button is taken to be.
			Ui.tapUp(h, Gdx.graphics.getWidth() - Util.dp48phi2 * 1.5f - Util.dp8 * 2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp24); // 保存
			// The name is queued before the list choice, because choosing a new palette asks for
			// its name.
			Ui.answer("test-ramp");
			Ui.choose(h, 0); // a new palette
			Palette p = Ui.palette(h, "test-ramp");
			assertEquals(8, p.colors.size); // the base colour and 7 steps
			// The saved file must hold all 8 colours too, not just the palette in memory.
			assertEquals(8, Palette.loadJASC(p.handle.read(), "").colors.size);
			assertEquals("已创建调色板 'test-ramp'", h.pixly.basicToast.text);
		});
	}
}
