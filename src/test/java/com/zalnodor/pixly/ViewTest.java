package com.zalnodor.pixly;

import static com.zalnodor.pixly.UiSteps.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Rectangle;
import com.zalnodor.pixly.desktop.EditorHarness;
import com.zalnodor.pixly.ui.FileOpenDialog;
import com.zalnodor.pixly.ui.GridEditor;
import com.zalnodor.pixly.ui.MiniView;
import com.zalnodor.pixly.ui.Widget;

/** The 视图 menu: view toggles, the mini view, grids, mirrors and the reference image. */
public class ViewTest {
	static final int WHITE = 0xFFFFFFFF;

	/** Mini view, zoom/pan buttons, rulers and coordinates toggle and come back after a restart; so do the mini view's state and place. */
	@Test
	public void viewTogglesPersist() throws Exception {
		boolean[] before = new boolean[4];
		Rectangle moved = new Rectangle();
		EditorHarness.run(h -> {
			clearPreferences(h);
			Pixly p = h.pixly;
			h.on(() -> p.miniView.setShowing(true));
			// drag the mini view by its title bar, then collapse it
			int x = (int) p.miniView.rect.x + 8, y = Gdx.graphics.getHeight() - (int) (p.miniView.rect.y + p.miniView.rect.height) + 4;
			h.on(() -> {
				p.touchDown(x, y, 0, Input.Buttons.LEFT);
				p.touchDragged(x - 200, y + 50, 0);
				p.touchUp(x - 200, y + 50, 0, Input.Buttons.LEFT);
				moved.set(p.miniView.rect);
			});
			assertEquals(x - 200 - 8, moved.x, 1);
			tap(h, field(p.miniView, "down"));
			assertEquals(MiniView.MINIMIZED, p.miniView.state);

			h.on(() -> {
				before[0] = p.miniView.getShowing();
				before[1] = p.zpb.visible;
				before[2] = p.rulers.visible;
				before[3] = p.coordinates.visible;
			});
			for (String item : new String[] { "开关预览视窗", "切换移动模式", "开关刻度尺", Util.deviceType == 2 ? "切换鼠标坐标" : "开关触摸坐标显示" }) choose(h, item);
			assertArrayEquals(new boolean[] { false, false, true, true }, h.call(() -> new boolean[] { p.miniView.getShowing(), p.zpb.visible, p.rulers.visible, p.coordinates.visible }));
		});
		EditorHarness.run(h -> {
			Pixly p = h.pixly;
			try {
				assertArrayEquals(new boolean[] { false, false, true, true }, h.call(() -> new boolean[] { p.miniView.getShowing(), p.zpb.visible, p.rulers.visible, p.coordinates.visible }));
				assertEquals(MiniView.MINIMIZED, p.miniView.state);
				assertEquals(moved.x, p.miniView.rect.x, 0.5f);
				assertEquals(moved.y, p.miniView.rect.y, 0.5f);
			} finally {
				clearPreferences(h);
			}
		});
	}

	/** The full-screen preview is left by its exit icon at the top right, where the menu icon is too. */
	@Test
	public void leaveFullScreenPreview() throws Exception {
		EditorHarness.run(h -> {
			Pixly p = h.pixly;
			h.on(() -> {
				Docs.build(p, 2, 1);
				p.miniView.setShowing(true);
				p.miniView.state = MiniView.NORMAL;
			});
			tap(h, field(p.miniView, "up"));
			assertEquals(MiniView.FULLSCREEN, p.miniView.state);
			assertEquals("full screen is never kept for the next start", MiniView.NORMAL, Util.preferences.getInteger("prefMiniViewState"));
			tapAt(h, (int) (Gdx.graphics.getWidth() - Util.dp8 - Util.dp24), (int) (Util.dp8 + Util.dp24));
			assertEquals(MiniView.NORMAL, p.miniView.state);
			assertFalse(p.mainMenu.visible);
		});
	}

	/** The tile preview draws the image again beside itself. */
	@Test
	public void tilePreview() throws Exception {
		EditorHarness.run(h -> {
			assertNotEquals(WHITE, screenPixel(h, -4, 32));
			choose(h, "开关透明瓷砖背景");
			assertEquals(WHITE, screenPixel(h, -4, 32));
			choose(h, "开关透明瓷砖背景");
			assertNotEquals(WHITE, screenPixel(h, -4, 32));
		});
	}

	/** A grid made in the grid editor is there after a restart. */
	@Test
	public void gridsSurviveRestart() throws Exception {
		Color color = new Color();
		EditorHarness.run(h -> {
			clearPreferences(h);
			choose(h, "设置画板网格");
			GridEditor editor = (GridEditor) h.pixly.panels.first();
			tap(h, field(editor, "add"));
			tap(h, field(editor, "close"));
			assertEquals(1, h.pixly.grids.size);
			color.set(h.pixly.grids.first().color);
		});
		EditorHarness.run(h -> {
			try {
				assertEquals(1, h.pixly.grids.size);
				Grid g = h.pixly.grids.first();
				assertEquals(4, g.cellWidth);
				assertEquals(4, g.cellHeight);
				assertTrue(g.enabled);
				assertEquals(color, g.color);
				// its lines cover an image larger than the one it was made on: one at x = 100
				h.on(() -> h.pixly.newArtboard(128, 128));
				int left = screenPixel(h, 99.8f, 64.5f);
				Color c = new Color();
				Color.rgba8888ToColor(c, left == WHITE ? screenPixel(h, 100.2f, 64.5f) : left);
				assertEquals(near(color), near(c));
			} finally {
				clearPreferences(h);
			}
		});
	}

	/** A grid switched to dots in the grid editor draws each of its vertices once, the first included. */
	@Test
	public void dotGridIndexesEachDot() throws Exception {
		EditorHarness.run(h -> {
			try {
				clearPreferences(h);
				choose(h, "设置画板网格");
				GridEditor editor = (GridEditor) h.pixly.panels.first();
				tap(h, field(editor, "add"));
				tap(h, field(editor, "dots"));
				tap(h, field(editor, "close"));
				short[] indices = h.call(() -> {
					Grid g = h.pixly.grids.first();
					assertTrue(g.dots);
					assertEquals(16 * 16, g.mesh.getNumVertices());
					short[] i = new short[g.mesh.getNumIndices()];
					g.mesh.getIndices(i);
					return i;
				});
				assertEquals(16 * 16, indices.length);
				for (int i = 0; i < indices.length; i++) assertEquals(i, indices[i]);
			} finally {
				clearPreferences(h);
			}
		});
	}

	/** A mirror added in MirrorsConfig paints each dot again across its axis. */
	@Test
	public void mirrorDoublesStroke() throws Exception {
		EditorHarness.run(h -> {
			Pixly p = h.pixly;
			choose(h, "设置镜像");
			Workspace mirrors = p.currentWorkspace;
			tap(h, field(mirrors, "add"));
			tap(h, field(mirrors, "ok"));
			assertNull(p.currentWorkspace);
			assertEquals(1, p.mirrors.size());

			int[] s = screenOf(h, 10.5f, 20.5f);
			tapAt(h, s[0], s[1]);
			int black = Color.rgba8888(Color.BLACK), count = h.call(() -> {
				int n = 0;
				for (int y = 0; y < 64; y++)
					for (int x = 0; x < 64; x++)
						if (p.getBackBuffer().getPixel(x, y) == black) n++;
				return n;
			});
			assertEquals(2, count);
			assertEquals(black, p.getBackBuffer().getPixel(10, 63 - 20));
			assertEquals(black, p.getBackBuffer().getPixel(63 - 10, 63 - 20));
		});
	}

	/** A reference image loaded from a file is fitted to the canvas and drawn over it at its opacity. */
	@Test
	public void referenceImage() throws Exception {
		FileHandle file = new FileHandle(java.io.File.createTempFile("reference", ".png"));
		EditorHarness.run(h -> {
			Pixly p = h.pixly;
			h.on(() -> {
				Pixmap image = new Pixmap(4, 2, Pixmap.Format.RGBA8888);
				image.setColor(Color.RED);
				image.fillRectangle(0, 0, 4, 1);
				image.setColor(Color.BLUE);
				image.fillRectangle(0, 1, 4, 1);
				PixmapIO.writePNG(file, image);
				image.dispose();
			});
			choose(h, "设置参考图像(临板)");
			Workspace config = p.currentWorkspace;
			tap(h, field(config, "load"));
			FileOpenDialog dialog = (FileOpenDialog) p.panels.peek();
			h.on(() -> {
				dialog.getCallback().triggerLoad(file);
				dialog.done = true;
			});
			tap(h, field(config, "enable"));
			assertTrue(p.referenceEnabled);
			Widget slider = field(config, "vs1");
			tapAt(h, (int) (slider.rect.x + slider.rect.width / 4), Gdx.graphics.getHeight() - (int) slider.rect.y - 8);
			assertEquals(0.25f, p.referenceOpacity, 0.02f);
			tap(h, field(config, "ok2"));
			assertNull(p.currentWorkspace);

			// 4x2 fitted to 64x64: scale 16, a band from y 16 to 48, its top row red
			Color c = new Color();
			Color.rgba8888ToColor(c, screenPixel(h, 48, 40));
			assertEquals(new Color(1, 0.75f, 0.75f, 1).toString(), near(c));
			Color.rgba8888ToColor(c, screenPixel(h, 16, 24));
			assertEquals(new Color(0.75f, 0.75f, 1, 1).toString(), near(c));
			assertEquals(WHITE, screenPixel(h, 16, 8));
		});
		file.delete();
	}

	/** The colour rounded to quarters. */
	static String near(Color c) {
		return new Color(Math.round(c.r * 4) / 4f, Math.round(c.g * 4) / 4f, Math.round(c.b * 4) / 4f, 1).toString();
	}

	/** The menu opens from its icon, a tap on the tab strip changes tab, and ESC closes it. */
	@Test
	public void mainMenuNavigation() throws Exception {
		EditorHarness.run(h -> {
			Pixly p = h.pixly;
			tap(h, p.mainMenu.icon);
			assertTrue(h.call(() -> p.mainMenu.visible));
			tapAt(h, Gdx.graphics.getWidth() / 2, 4);
			assertNotEquals(0, (int) h.call(() -> p.mainMenu.selectedTab));
			h.on(() -> p.keyDown(Input.Keys.ESCAPE));
			assertFalse(h.call(() -> p.mainMenu.visible));
			assertEquals(0, (int) h.call(() -> p.pointers.size));
		});
	}
}
