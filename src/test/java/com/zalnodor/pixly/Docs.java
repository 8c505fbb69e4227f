package com.zalnodor.pixly;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.IntBinaryOperator;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Rectangle;
import com.zalnodor.pixly.desktop.EditorHarness;

/** Shared steps of the editor job tests; call them on the render thread. */
public class Docs {
	public interface Job {
		void run(Pixly p) throws Exception;
	}

	/** Runs the job on the render thread of a fresh editor. */
	public static void edit(Job job) throws Exception {
		EditorHarness.run(h -> h.call(() -> {
			job.run(h.pixly);
			return null;
		}));
	}

	/** A distinct opaque colour per pixel, tagged in blue (one tag per frame or layer). */
	public static int code(int x, int y, int tag) {
		return (x + 1) << 24 | (y + 1) << 16 | tag << 8 | 0xFF;
	}

	/** A new w x h document with the current cell filled with code(x, y, 0). */
	public static void doc(Pixly p, int w, int h, boolean transparent) {
		p.setTransparency(transparent);
		p.newArtboard(w, h);
		fill(p, 0);
	}

	/** Fills the current cell with code(x, y, tag) and shows it, as a tool's commit does. */
	public static void fill(Pixly p, int tag) {
		Pixmap b = p.getBackBuffer();
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				b.drawPixel(x, y, code(x, y, tag));
		p.uploadFrameToFrameSheet();
		p.read(b);
	}

	/** The current cell's pixels, row-major. */
	public static int[] px(Pixly p) {
		Pixmap b = p.getBackBuffer();
		int[] r = new int[b.getWidth() * b.getHeight()];
		for (int i = 0; i < r.length; i++)
			r[i] = b.getPixel(i % b.getWidth(), i / b.getWidth());
		return r;
	}

	/** What the canvas shows, read back from the GPU. */
	public static int[] canvas(Pixly p) {
		Pixmap c = new Pixmap(p.imageWidth, p.imageHeight, Pixmap.Format.RGBA8888);
		p.write(c);
		int[] r = grid(p.imageWidth, p.imageHeight, c::getPixel);
		c.dispose();
		return r;
	}

	/** f(x, y) for every pixel of a w x h image, row-major. */
	public static int[] grid(int w, int h, IntBinaryOperator f) {
		int[] r = new int[w * h];
		for (int i = 0; i < r.length; i++)
			r[i] = f.applyAsInt(i % w, i / w);
		return r;
	}

	/** The undo button, and no error dialog from the step. */
	public static void undo(Pixly p) {
		int panels = p.panels.size;
		p.mementoManager.undoStep();
		assertEquals("undo raised an error", panels, p.panels.size);
	}

	/** Selects the rectangle (pixmap coordinates, row 0 at the top) as the marquee tools leave it. */
	public static void select(Pixly p, int x, int y, int w, int h) {
		Pixmap m = new Pixmap(p.imageWidth, p.imageHeight, Pixmap.Format.RGBA8888);
		m.setColor(1, 1, 1, 1);
		m.fillRectangle(x, y, w, h);
		p.selection.buffer.getColorBufferTexture().draw(m, 0, 0);
		p.selection.setDirty();
		m.dispose();
	}

	/** Texel (x, y) of a texture, row 0 as uploaded first, read back from the GPU. */
	public static int texel(Texture t, int x, int y) {
		int fbo = Gdx.gl.glGenFramebuffer();
		Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, fbo);
		Gdx.gl.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, t.getTextureObjectHandle(), 0);
		ByteBuffer b = ByteBuffer.allocateDirect(4).order(ByteOrder.BIG_ENDIAN);
		Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
		Gdx.gl.glReadPixels(x, y, 1, 1, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, b);
		Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
		Gdx.gl.glDeleteFramebuffer(fbo);
		return b.getInt(0);
	}

	public static int texel(TextureRegion r, int x, int y) {
		return texel(r.getTexture(), r.getRegionX() + x, r.getRegionY() + y);
	}

	/** A 2x2 transparent document of frames x layers whose cell i is filled with code(x, y, i); the current cell is the last. */
	public static void build(Pixly p, int frames, int layers) {
		doc(p, 2, 2, true);
		for (int f = 1; f < frames; f++) p.insertFrame(f, false);
		for (int l = 1; l < layers; l++) p.addLayer(l);
		for (int i = 0; i < p.frames.size; i++) {
			p.selectFrame(i / layers, true);
			p.selectLayer(i % layers, true);
			fill(p, i);
		}
	}

	/** The tag of each cell, frame-major; -1 for a blank cell. */
	public static int[] tags(Pixly p) {
		int[] r = new int[p.frames.size];
		for (int i = 0; i < r.length; i++) {
			int c = p.frames.get(i).backBuffer.getPixel(0, 0);
			r[i] = c == 0 ? -1 : c >> 8 & 0xFF;
		}
		return r;
	}

	public static Frame[] cells(Pixly p) {
		Frame[] r = new Frame[p.frames.size];
		for (int i = 0; i < r.length; i++) r[i] = p.frames.get(i);
		return r;
	}

	/** A tap at (x, y) with y up, as the widgets' rectangles are. */
	public static void tap(Pixly p, float x, float y) {
		int sy = Math.round(Gdx.graphics.getHeight() - y);
		p.touchDown(Math.round(x), sy, 0, Input.Buttons.LEFT);
		p.touchUp(Math.round(x), sy, 0, Input.Buttons.LEFT);
	}

	public static void tap(Pixly p, Rectangle r) {
		tap(p, r.x + r.width / 2, r.y + r.height / 2);
	}
}
