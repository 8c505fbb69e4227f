/*
 * Drives the colour dialog and colour mixer of a live editor through simulated taps and drags via
 * EditorHarness and the Ui helpers, then checks the resulting primary colour, opacity, painted
 * pixels, recent colours and saved palettes. Most tests open the editor with Ui.editPrimary,
 * change the colour in some way, and finish with Ui.commit, after which the colour is read back.
 * Palettes saved under "test-" names are written to disk, so deletePalettes runs after every test
 * to remove them.
 */
package com.zalnodor.pixly;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.zalnodor.pixly.desktop.EditorHarness;
import com.zalnodor.pixly.ui.ColorChooser;
import com.zalnodor.pixly.ui.PalettePicker;
import com.zalnodor.pixly.ui.Widget;
import com.zalnodor.pixly.ui.YesNoDialog;
import org.junit.After;
import org.junit.Test;

/** The colour swatch and the colour editor of ColorDialog, driven by taps. */
public class ColorDialogTest {
	/**
	 * Runs after each test, failing ones included, so palette files saved by one test do not carry
	 * over into the next.
	 */
	@After
	public void deletePalettes() {
		Ui.deleteTestPalettes();
	}

	static String pixel(EditorHarness h, int x, int y) throws Exception {
		// Reads the back buffer on the render thread through h.call and formats the pixel as
		// Color.toString gives it, eight hex digits rrggbbaa, so opaque red is "ff0000ff".
		return h.call(() -> new Color(h.pixly.getBackBuffer().getPixel(x, y)).toString());
	}

	/** On the desktop the mouse button is the slot: left paints the primary colour, right the secondary. */
	@Test
	public void activeSlot() throws Exception {
		EditorHarness.run(h -> {
			// Both slots are set on the render thread before any input, so the two drags below
			// paint known colours.
			h.on(() -> { h.pixly.setPrimaryColor(1, 0, 0, 1); h.pixly.setSecondaryColor(0, 0, 1, 1); });
			Ui.drag(h, Input.Buttons.LEFT, Ui.pixel(h, 1, 1));
			Ui.drag(h, Input.Buttons.RIGHT, Ui.pixel(h, 2, 1));
			assertEquals("ff0000ff", pixel(h, 1, 1));
			assertEquals("0000ffff", pixel(h, 2, 1));
		});
	}

	@Test
	public void opacity() throws Exception {
		EditorHarness.run(h -> {
			Ui.tap(h, Ui.swatch(h));
			assertEquals(-1, h.pixly.colorDialog.colorEditing); // the opacity panel
			// Releasing the tap at the horizontal middle of the opacity slider is expected to give
			// an opacity of 0.5, within 0.01.
			Ui.tapUp(h, h.pixly.colorDialog.opacitySlider.rect.x + h.pixly.colorDialog.opacitySlider.rect.width / 2, Util.dp24);
			assertEquals(0.5f, h.pixly.getOpacity(), 0.01f);
			Ui.tap(h, Ui.pixel(h, 3, 3)); // closes the panel and paints black at half opacity over white
			// Black at opacity 0.5 over opaque white blends each colour channel to about 0.5 while
			// alpha stays 1, so red and alpha are enough to check.
			Color c = new Color(h.call(() -> h.pixly.getBackBuffer().getPixel(3, 3)));
			assertEquals(0.5f, c.r, 0.02f);
			assertEquals(1, c.a, 0);
		});
	}

	/** Black, then in RGB blue full, in HSB saturation none, in HUSL lightness none, in CMY cyan none. */
	@Test
	public void editInEachColorSystem() throws Exception {
		EditorHarness.run(h -> {
			// Per system, in the doc comment's order, rows gives the parameter row passed to
			// Ui.bar and the bar value is 1 for the first system and 0 for the rest; results holds
			// the primary colour each commit must produce.
			int[] rows = { 0, 1, 0, 2 };
			String[] results = { "0000ffff", "ffffffff", "000000ff", "ff0000ff" };
			for (int system = 0; system < 4; system++) {
				// The editor is reopened each round, so each system starts from the colour the
				// previous round committed: black, then blue, white and black again, which is why
				// cyan none ends on red.
				Ui.editPrimary(h);
				Ui.tap(h, h.pixly.colorDialog.systemSelectors[system].rect);
				Ui.bar(h, rows[system], system == 0 ? 1 : 0);
				Ui.commit(h);
				assertEquals(results[system], h.pixly.primaryColor.toString());
				// Every commit is expected to push the new colour onto the end of palette 1, the
				// recent colours, so peek returns it.
				assertEquals(h.pixly.primaryColor, h.pixly.palettes.get(1).colors.peek()); // the recent colours
			}
		});
	}

	/** In each colour system the typed hex comes out as typed. */
	@Test
	public void editByHex() throws Exception {
		EditorHarness.run(h -> {
			for (int system = 0; system < 4; system++) {
				Ui.editPrimary(h);
				Ui.tap(h, h.pixly.colorDialog.systemSelectors[system].rect);
				// The same hex is typed after switching to each system, so the assertion checks
				// that no system's conversion alters a typed value.
				Ui.hex(h, "#123456");
				Ui.commit(h);
				assertEquals("123456ff", h.pixly.primaryColor.toString());
			}
		});
	}

	/** A hex that is no colour says so and leaves the colour as it was. */
	@Test
	public void editByAWrongHex() throws Exception {
		EditorHarness.run(h -> {
			Ui.editPrimary(h);
			Ui.hex(h, "#1a2b3c");
			// The second hex is not valid; the first, already applied, must survive to the commit.
			Ui.hex(h, "zzzzzz");
			assertEquals("Wrong format", UiSteps.field(h.pixly.basicToast, "text"));
			Ui.commit(h);
			assertEquals("1a2b3cff", h.pixly.primaryColor.toString());
		});
	}

	@Test
	public void pickByDraggingFromTheSwatch() throws Exception {
		EditorHarness.run(h -> {
			// The green pixel is drawn straight into the back buffer and read into the editor so
			// it is there before any tap.
			h.on(() -> { h.pixly.getBackBuffer().drawPixel(5, 5, 0x00ff00ff); h.pixly.read(h.pixly.getBackBuffer()); });
			float[] s = Ui.swatch(h), p = Ui.pixel(h, 5, 5);
			// One gesture from the swatch through the midpoint to the pixel's screen position;
			// releasing over the pixel picks its colour as primary.
			Ui.tap(h, s[0], s[1], (s[0] + p[0]) / 2, (s[1] + p[1]) / 2, p[0], p[1]);
			assertEquals("00ff00ff", h.pixly.primaryColor.toString());
			assertEquals(h.pixly.primaryColor, h.pixly.palettes.get(1).colors.peek());
		});
	}

	@Test
	public void saveToANewPalette() throws Exception {
		EditorHarness.run(h -> {
			Ui.editPrimary(h);
			Ui.hex(h, "#102030");
			Ui.tap(h, h.pixly.colorDialog.saveColor.rect);
			// Ui.answer supplies the palette name that is asked for, and row 1 of the list that
			// follows is a new palette.
			Ui.answer("test-new");
			Ui.choose(h, 1);
			Palette p = Ui.palette(h, "test-new");
			assertEquals("102030ff", p.colors.first().toString());
			// Loading the written file back as JASC must give the same colours as the palette in
			// memory.
			assertEquals(Palette.loadJASC(p.handle.read(), "").colors, p.colors);
			assertTrue(Ui.paletteFile("test-new").exists());
			// Creating a palette under a taken name is expected to save it as "test-new 2"
			// instead.
			h.on(() -> h.pixly.createOwnPalette("test-new", false, Color.RED)); // the name is taken
			assertTrue(Ui.paletteFile("test-new 2").exists());
		});
	}

	@Test
	public void saveToAPalette() throws Exception {
		EditorHarness.run(h -> {
			h.on(() -> h.pixly.createOwnPalette("test-old", false, Color.RED));
			Ui.editPrimary(h);
			Ui.hex(h, "#123456");
			Ui.tap(h, h.pixly.colorDialog.saveColor.rect);
			Palette p = Ui.palette(h, "test-old");
			// A palette's row in the list is its index in palettes minus SYSTEM_PALLETES plus 2,
			// so the first own palette, at index SYSTEM_PALLETES, is row 2, after row 1 for a new
			// palette.
			Ui.choose(h, h.pixly.palettes.indexOf(p, true) - Pixly.SYSTEM_PALLETES + 2);
			assertEquals("[ff0000ff, 123456ff]", p.colors.toString());
		});
	}

	@Test
	public void saveToAFullPalette() throws Exception {
		EditorHarness.run(h -> {
			Color[] colors = new Color[Palette.maxColors];
			// Red ramps up from 0 so every slot differs and colors[0] and colors[1] can be told
			// apart after the shift.
			for (int i = 0; i < colors.length; i++) colors[i] = new Color(i / (float) colors.length, 0, 0, 1);
			h.on(() -> h.pixly.createOwnPalette("test-full", false, colors));
			Ui.editPrimary(h);
			Ui.hex(h, "#102030");
			Ui.tap(h, h.pixly.colorDialog.saveColor.rect);
			Palette p = Ui.palette(h, "test-full");
			Ui.choose(h, h.pixly.palettes.indexOf(p, true) - Pixly.SYSTEM_PALLETES + 2);
			// A full palette asks a yes-or-no question first; nothing changes until it is
			// answered, as the next assertion checks.
			YesNoDialog question = (YesNoDialog) h.pixly.panels.first();
			assertEquals(colors[0], p.colors.first());
			Ui.tapUp(h, question.rect.x + Util.dp24, question.rect.y + Util.dp24); // 是
			// After the yes answer the palette keeps maxColors entries: the first colour is
			// dropped, the rest shift down, and the new colour goes to the end.
			assertEquals(Palette.maxColors, p.colors.size);
			assertEquals(colors[1], p.colors.first());
			assertEquals("102030ff", p.colors.peek().toString());
		});
	}

	/** 颜色›调色: at 25% of the first colour and 75% of the second (locked), saved as a new palette. */
	@Test
	public void colorMixer() throws Exception {
		EditorHarness.run(h -> {
			Ui.menu(h, "调色");
			// x is the left edge and w the width of the weight bar, so x + w / 4 lies a quarter of
			// the way along it and sets the first weight to 25%.
			float x = Util.dp8 * 2 + Util.dp48phi, w = Gdx.graphics.getWidth() - Util.dp8 * 3 - Util.dp48phi;
			Ui.tapUp(h, x + w / 4, Util.dp8 + Util.dp12); // the first weight
			// saveW is the save button's width; the tap below lands at its horizontal centre.
			float saveW = Util.dp48phi2 * Util.phi;
			Ui.tapUp(h, Gdx.graphics.getWidth() - Util.dp8 * 2 - Util.dp48phi2 - saveW / 2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp24); // 保存到调色板
			Ui.answer("test-mix");
			Ui.choose(h, 1); // a new palette
			Color mix = Ui.palette(h, "test-mix").colors.first();
			// Each channel of the saved mix is expected to be 0.25 times the first colour's
			// channel plus 0.75 times the second's, within 0.01.
			assertEquals(0.38f * 0.25f + 0.8f * 0.75f, mix.r, 0.01f);
			assertEquals(0.8f * 0.25f + 0.85f * 0.75f, mix.g, 0.01f);
			assertEquals(0.85f * 0.25f + 0.38f * 0.75f, mix.b, 0.01f);
		});
	}

	/** The colour mixer's first colour chooser, its list open. */
	static ColorChooser chooser(EditorHarness h) throws Exception {
		Ui.menu(h, "调色");
		ColorChooser chooser = null;
		// The first chooser is told apart from the others by its rectangle's y being exactly
		// Util.dp8.
		for (Widget w : h.pixly.currentWorkspace.children)
			if (w instanceof ColorChooser && w.rect.y == Util.dp8) chooser = (ColorChooser) w;
		// Tapping the chooser opens its list of sources, whose rows the tests then pick by index.
		Ui.tap(h, chooser.rect);
		return chooser;
	}

	@Test
	public void colorChooserFromTheImage() throws Exception {
		EditorHarness.run(h -> {
			h.on(() -> { h.pixly.getBackBuffer().drawPixel(5, 5, 0x00ff00ff); h.pixly.read(h.pixly.getBackBuffer()); });
			ColorChooser chooser = chooser(h);
			Ui.choose(h, 0); // 从图像中选择
			Ui.tap(h, Ui.pixel(h, 5, 5));
			assertEquals("00ff00ff", chooser.color.toString());
		});
	}

	@Test
	public void colorChooserFromAPalette() throws Exception {
		EditorHarness.run(h -> {
			ColorChooser chooser = chooser(h);
			Ui.choose(h, 1); // 选择调色板
			Ui.pickSecondColour(h);
			// Row 1 followed by Ui.pickSecondColour is expected to take the colour at index 1 of
			// the first palette.
			assertEquals(h.pixly.palettes.first().colors.get(1), chooser.color);
		});
	}

	@Test
	public void colorChooserNewColor() throws Exception {
		EditorHarness.run(h -> {
			ColorChooser chooser = chooser(h);
			Ui.choose(h, 2); // 选择新的颜色
			// Row 2 opens the colour editor, so the hex and commit steps are the same as for the
			// primary colour.
			Ui.hex(h, "#102030");
			Ui.commit(h);
			assertEquals("102030ff", chooser.color.toString());
		});
	}
}
