package com.zalnodor.pixly;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.LiveColorManager.LiveColor;
import com.zalnodor.pixly.desktop.EditorHarness;
import com.zalnodor.pixly.ui.PalettePicker;
import org.junit.Test;

/** Paint bottles (LiveColorManager): colour swatches on the canvas, with their menu on a right click. */
public class LiveColorsTest {
	/** A green bottle on the middle of the image. */
	static LiveColor bottle(EditorHarness h) throws Exception {
		LiveColor lc = new LiveColor();
		lc.color = new Color(0, 1, 0, 1);
		lc.position.set(h.pixly.imageWidth / 2, h.pixly.imageHeight / 2);
		h.on(() -> h.pixly.lcm.colors.add(lc));
		h.frames(1);
		return lc;
	}

	/** Where the bottle is on the screen (y down). */
	static float[] at(EditorHarness h, LiveColor lc) throws Exception {
		return h.call(() -> {
			Vector3 v = lc.onArtboard ? h.pixly.camera.project(new Vector3(lc.position, 0)) : new Vector3(lc.position, 0);
			return new float[] { v.x, Gdx.graphics.getHeight() - v.y };
		});
	}

	/** Right-clicks the bottle and chooses item i of its menu. */
	static void menu(EditorHarness h, LiveColor lc, int i) throws Exception {
		Ui.drag(h, Input.Buttons.RIGHT, at(h, lc));
		Ui.choose(h, i);
	}

	@Test
	public void place() throws Exception {
		EditorHarness.run(h -> {
			Ui.editPrimary(h);
			Ui.hex(h, "#102030");
			Ui.tap(h, h.pixly.colorDialog.saveColor.rect);
			Ui.choose(h, 0); // 颜料瓶放置
			assertEquals("102030ff", h.pixly.lcm.colors.first().color.toString());
		});
	}

	@Test
	public void pick() throws Exception {
		EditorHarness.run(h -> {
			Ui.tap(h, at(h, bottle(h)));
			assertEquals("00ff00ff", h.pixly.primaryColor.toString());
		});
	}

	/** Held still, the bottle opens its menu, also while the palette panel shows (its touch asks for an earlier frame). */
	@Test
	public void hold() throws Exception {
		EditorHarness.run(h -> {
			float[] a = at(h, bottle(h));
			Ui.tap(h, Ui.swatch(h));
			h.on(() -> h.pixly.touchDown((int) a[0], (int) a[1], 0, Input.Buttons.LEFT));
			Thread.sleep(1000); // no frame is asked for meanwhile
			assertTrue(h.call(() -> h.pixly.panels.contains(h.pixly.lcm.options, true)));
		});
	}

	@Test
	public void move() throws Exception {
		EditorHarness.run(h -> {
			LiveColor lc = bottle(h);
			float[] a = at(h, lc);
			Ui.tap(h, a[0], a[1], a[0] + 20, a[1], a[0] + 100, a[1] + 50);
			// it follows the pointer from where the drag began
			assertArrayEquals(new float[] { a[0] + 80, a[1] + 50 }, at(h, lc), 2);
			assertEquals("000000ff", h.pixly.primaryColor.toString());
		});
	}

	@Test
	public void edit() throws Exception {
		EditorHarness.run(h -> {
			LiveColor lc = bottle(h);
			menu(h, lc, 0); // 编辑
			Ui.hex(h, "#102030");
			Ui.commit(h);
			assertEquals("102030ff", lc.color.toString());
		});
	}

	@Test
	public void chooseFromAPalette() throws Exception {
		EditorHarness.run(h -> {
			LiveColor lc = bottle(h);
			menu(h, lc, 2); // 选择
			Ui.pickSecondColour(h);
			assertEquals(h.pixly.palettes.first().colors.get(1), lc.color);
		});
	}

	@Test
	public void delete() throws Exception {
		EditorHarness.run(h -> {
			menu(h, bottle(h), 1); // 删除
			assertEquals(0, h.pixly.lcm.colors.size);
		});
	}

	@Test
	public void duplicate() throws Exception {
		EditorHarness.run(h -> {
			LiveColor lc = bottle(h);
			menu(h, lc, 3); // 复制创建
			LiveColor copy = h.pixly.lcm.colors.peek();
			assertEquals(lc.color, copy.color);
			assertEquals(at(h, lc)[0] + Util.dp48 + Util.dp8, at(h, copy)[0], 1);
		});
	}

	@Test
	public void growAndShrink() throws Exception {
		EditorHarness.run(h -> {
			LiveColor lc = bottle(h);
			menu(h, lc, 4); // 增大
			assertEquals(2, lc.size, 0);
			menu(h, lc, 5); // 缩小
			menu(h, lc, 5);
			assertEquals(0.5f, lc.size, 0);
			assertEquals(0.5f, h.pixly.lcm.lastGuessedSize, 0); // the size of the next bottle
		});
	}

	@Test
	public void pinToTheView() throws Exception {
		EditorHarness.run(h -> {
			LiveColor lc = bottle(h);
			float[] a = at(h, lc);
			menu(h, lc, 6); // 固定到视野
			assertFalse(lc.onArtboard);
			h.on(() -> { h.pixly.camera.translate(10, 10); h.pixly.camera.update(); });
			assertArrayEquals(a, at(h, lc), 1); // stays on the screen while the image moves
		});
	}
}
