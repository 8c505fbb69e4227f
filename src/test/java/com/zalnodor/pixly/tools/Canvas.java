package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.MenuItem;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.desktop.EditorHarness;
import com.zalnodor.pixly.ui.Widget;

/** Drives the real editor on a known canvas: tools picked from the toolbar, strokes through Pixly's InputProcessor, in image pixels (row 0 = top). */
class Canvas {
	static final int WHITE = 0xffffffff, BLACK = 0x000000ff, CLEAR = 0;
	final EditorHarness h;
	final Pixly p;

	/** A fresh opaque (or transparent) w x h image, black on white, brush size 1, no mirrors, full opacity. */
	Canvas(EditorHarness h, int w, int hgt, boolean transparent) throws Exception {
		this.h = h;
		p = h.pixly;
		on(() -> {
			p.panels.clear();
			p.rulers.visible = false; // whatever other runs left in the shared preferences
			p.currentWorkspace = null;
			p.mirrors.clear();
			p.useTransparency = transparent;
			p.setPrimaryColor(0, 0, 0, 1);
			p.setSecondaryColor(1, 1, 1, 1);
			p.colorDialog.opacitySlider.callback.valueChanged(1);
			p.macroPixel = false;
			p.brushSoftness = 0;
			p.newArtboard(w, hgt);
		});
	}

	interface Script {
		void run(Canvas c) throws Exception;
	}

	/** Runs the script in a fresh editor on a blank opaque 16 x 16 image. */
	static void run(Script s) throws Exception {
		run(16, 16, false, s);
	}

	static void run(int w, int hgt, boolean transparent, Script s) throws Exception {
		EditorHarness.run(h -> s.run(new Canvas(h, w, hgt, transparent)));
	}

	void on(Runnable r) throws Exception {
		h.on(r);
	}

	/** Taps the toolbar item (or sub item) of the tool, as a finger does. */
	void pick(Pixly.ToolDescript tool) throws Exception {
		on(() -> {
			for (MenuItem m : p.toolbar.menuItems) {
				if (m.subItems != null) for (MenuItem s : m.subItems)
					if (s.userData == tool) { p.toolbar.triggerItem(s); return; }
				if (m.userData == tool) { p.toolbar.triggerItem(m); return; }
			}
			throw new AssertionError("no toolbar item for " + tool);
		});
		on(() -> p.setBrushSize(1));
	}

	/** Taps the toolbar item (or sub item) with the given name. */
	void pickItem(String name) throws Exception {
		on(() -> {
			for (MenuItem m : p.toolbar.menuItems) {
				if (m.subItems != null) for (MenuItem s : m.subItems)
					if (name.equals(s.name)) { p.toolbar.triggerItem(s); return; }
				if (name.equals(m.name)) { p.toolbar.triggerItem(m); return; }
			}
			throw new AssertionError("no toolbar item " + name);
		});
		on(() -> {}); // what the item posted has run
	}

	void primary(int rgba) throws Exception {
		on(() -> { Color c = new Color(rgba); p.setPrimaryColor(c.r, c.g, c.b, c.a); });
	}

	/** Screen coordinates (y down) of the centre of image pixel (x, y). */
	int[] screen(float x, float y) {
		Vector3 v = p.camera.project(new Vector3(x + 0.5f, p.imageHeight - y - 0.5f, 0));
		return new int[] { Math.round(v.x), Math.round(Gdx.graphics.getHeight() - v.y) };
	}

	void down(float x, float y, int button) throws Exception {
		on(() -> { int[] s = screen(x, y); p.touchDown(s[0], s[1], 0, button); });
	}

	void drag(float x, float y) throws Exception {
		on(() -> { int[] s = screen(x, y); p.touchDragged(s[0], s[1], 0); });
	}

	void up(float x, float y) throws Exception {
		on(() -> { int[] s = screen(x, y); p.touchUp(s[0], s[1], 0, Input.Buttons.LEFT); });
	}

	/** Press at the first point, drag through the others, release at the last (x, y pairs). */
	void stroke(float... xy) throws Exception {
		down(xy[0], xy[1], Input.Buttons.LEFT);
		for (int i = 2; i < xy.length; i += 2) drag(xy[i], xy[i + 1]);
		up(xy[xy.length - 2], xy[xy.length - 1]);
	}

	void tap(float x, float y) throws Exception {
		stroke(x, y);
	}

	int px(int x, int y) throws Exception {
		return h.call(() -> p.getBackBuffer().getPixel(x, y));
	}

	/** How many pixels of the image are c. */
	int count(int c) throws Exception {
		return h.call(() -> count(p.getBackBuffer(), c));
	}

	static int count(Pixmap image, int c) {
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (image.getPixel(x, y) == c) n++;
		return n;
	}

	/** How many pixels shown on the canvas (committed or not) are c. */
	int shown(int c) throws Exception {
		return h.call(() -> {
			Pixmap canvas = new Pixmap(p.imageWidth, p.imageHeight, Pixmap.Format.RGBA8888);
			p.write(canvas);
			int n = count(canvas, c);
			canvas.dispose();
			return n;
		});
	}

	void size(int n) throws Exception {
		on(() -> p.setBrushSize(n));
	}

	void key(int keycode) throws Exception {
		on(() -> { p.keyDown(keycode); p.keyUp(keycode); });
	}

	/** Runs r on the render thread while the editor sees the given key held (Gdx.input answers isKeyPressed for it). */
	void holding(int key, Runnable r) throws Exception {
		on(() -> {
			Input real = Gdx.input;
			Gdx.input = (Input) java.lang.reflect.Proxy.newProxyInstance(Input.class.getClassLoader(), new Class[] { Input.class },
					(o, m, a) -> m.getName().equals("isKeyPressed") && (Integer) a[0] == key ? Boolean.TRUE : m.invoke(real, a));
			try {
				r.run();
			} finally {
				Gdx.input = real;
			}
		});
	}

	/** The first child of w of the given type whose test passes. */
	static <T> T child(Widget w, Class<T> type, java.util.function.Predicate<T> test) {
		for (Widget c : w.children)
			if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Taps a point of a widget: fx, fy are fractions of its rectangle (y up). */
	void tapWidget(Widget w, float fx, float fy) throws Exception {
		on(() -> {
			int x = Math.round(w.rect.x + w.rect.width * fx), y = Math.round(Gdx.graphics.getHeight() - (w.rect.y + w.rect.height * fy));
			p.touchDown(x, y, 0, Input.Buttons.LEFT);
			p.touchUp(x, y, 0, Input.Buttons.LEFT);
		});
	}

	/** Paints image pixel (x, y) with rgba straight into the document. */
	void set(int x, int y, int rgba) throws Exception {
		on(() -> {
			p.getBackBuffer().drawPixel(x, y, rgba);
			p.read(p.getBackBuffer());
			p.uploadFrameToFrameSheet();
		});
	}

	/** Undoes the last step; the image must be all c again (but for n other pixels). */
	void undoTo(int c, int n) throws Exception {
		on(() -> p.mementoManager.undoStep());
		org.junit.Assert.assertEquals(p.imageWidth * p.imageHeight - n, count(c));
	}

	void undoTo(int c) throws Exception {
		undoTo(c, 0);
	}
}
