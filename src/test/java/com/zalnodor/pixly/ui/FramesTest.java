package com.zalnodor.pixly.ui;

import static com.zalnodor.pixly.Docs.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.zalnodor.pixly.Frame;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.desktop.DesktopActionResolver;
import com.zalnodor.pixly.desktop.EditorHarness;

/** The frame jobs through the 时间轴 panel (AnimationEditor, landscape) and the 预览 mini view. */
public class FramesTest {
	/** The timeline expanded, as a tap on its 时间轴 tab leaves it. */
	static AnimationEditor open(Pixly p) {
		p.animationEditor.setMinimized(false);
		assertTrue(p.animationEditor.isShowing());
		return p.animationEditor;
	}

	/** x of a point frac into thumbnail slot s of the strip, and y of the strip. */
	static float slot(Pixly p, float s) {
		AnimationEditor e = p.animationEditor;
		return 2 * Util.dp48 + 3 * Util.dp8 + s * (e.thumbnailSize + Util.dp8) - e.scrollBar.scrolled;
	}

	static float strip(Pixly p) {
		return (p.animationEditor.rect.height - Util.dialogTitleBarHeight) / 2;
	}

	@Test
	public void insertBlankFrame() throws Exception {
		edit(p -> {
			build(p, 2, 1);
			p.selectFrame(0, true);
			p.frames.get(0).duration = 70;
			tap(p, open(p).plusRect);
			LayersTest.choose(p, 1);
			assertArrayEquals(new int[] { 0, -1, 1 }, tags(p));
			assertEquals("3 1 70", p.getFrameCount() + " " + p.currentFrame + " " + p.frames.get(1).duration);
			undo(p);
			assertArrayEquals(new int[] { 0, 1 }, tags(p));
			assertEquals(2, p.getFrameCount());
		});
	}

	@Test
	public void insertFrameCopy() throws Exception {
		edit(p -> {
			build(p, 2, 1);
			p.selectFrame(0, true);
			tap(p, open(p).plusRect);
			LayersTest.choose(p, 0);
			assertArrayEquals(new int[] { 0, 0, 1 }, tags(p));
			assertNotSame(p.frames.get(0).backBuffer, p.frames.get(1).backBuffer);
			assertEquals(1, p.currentFrame);
			undo(p);
			assertArrayEquals(new int[] { 0, 1 }, tags(p));
		});
	}

	@Test
	public void removeFrame() throws Exception {
		edit(p -> {
			build(p, 3, 2);
			p.selectFrame(1, true);
			Frame[] before = cells(p);
			tap(p, open(p).minusRect);
			assertArrayEquals(new int[] { 0, 1, 4, 5 }, tags(p));
			assertSame(p.frames.get(3).backBuffer, p.getBackBuffer());
			undo(p);
			assertArrayEquals(before, cells(p));
			assertEquals(1, p.currentFrame);
			assertArrayEquals(px(p), canvas(p));
			p.mementoManager.redoStep();
			assertArrayEquals(new int[] { 0, 1, 4, 5 }, tags(p));
		});
	}

	/** Hold a thumbnail for half a second, then drop it two slots on. */
	@Test
	public void moveFrame() throws Exception {
		EditorHarness.run(h -> {
			Pixly p = h.pixly;
			h.on(() -> {
				build(p, 3, 1);
				open(p);
			});
			hold(h, 0.5f, 2.2f);
			h.on(() -> {
				assertArrayEquals(new int[] { 1, 2, 0 }, tags(p));
				undo(p);
				assertArrayEquals(new int[] { 0, 1, 2 }, tags(p));
			});
		});
	}

	/** Holding right of the last frame (2 layers) picks nothing up. */
	@Test
	public void holdRightOfLastFrame() throws Exception {
		EditorHarness.run(h -> {
			Pixly p = h.pixly;
			h.on(() -> {
				build(p, 2, 2);
				open(p);
			});
			hold(h, 2.5f, 2.5f);
			h.on(() -> assertArrayEquals(new int[] { 0, 1, 2, 3 }, tags(p)));
		});
	}

	/** Presses the strip at slot a, holds it half a second, and releases it at slot b. */
	static void hold(EditorHarness h, float a, float b) throws Exception {
		Pixly p = h.pixly;
		h.on(() -> p.touchDown((int) slot(p, a), (int) (Gdx.graphics.getHeight() - strip(p)), 0, 0));
		Thread.sleep(600);
		h.frames(2);
		h.on(() -> p.touchUp((int) slot(p, b), (int) (Gdx.graphics.getHeight() - strip(p)), 0, 0));
	}

	@Test
	public void selectFrame() throws Exception {
		edit(p -> {
			build(p, 3, 1);
			p.selectFrame(0, true);
			open(p);
			tap(p, slot(p, 2.5f), strip(p));
			assertEquals(2, p.currentFrame);
			assertArrayEquals(grid(2, 2, (x, y) -> code(x, y, 2)), canvas(p));
		});
	}

	/** The mini view's ▶ and ◀ go round the frames. */
	@Test
	public void nextAndPreviousFrame() throws Exception {
		edit(p -> {
			build(p, 3, 1);
			p.miniView.m_right.callback.trigger();
			assertEquals(0, p.currentFrame);
			p.miniView.m_left.callback.trigger();
			p.miniView.m_left.callback.trigger();
			assertEquals(1, p.currentFrame);
			assertArrayEquals(grid(2, 2, (x, y) -> code(x, y, 1)), canvas(p));
		});
	}

	/** Undoing an edit of another frame switches to that frame. */
	@Test
	public void switchFrameByUndo() throws Exception {
		edit(p -> {
			build(p, 2, 1);
			p.clear();
			p.selectFrame(0, true);
			undo(p);
			assertEquals(1, p.currentFrame);
			assertArrayEquals(grid(2, 2, (x, y) -> code(x, y, 1)), canvas(p));
		});
	}

	/** The clock button: 更改所选帧的时间 with a typed 250 ms. */
	@Test
	public void setFrameDuration() throws Exception {
		EditorHarness.run(h -> {
			Pixly p = h.pixly;
			h.on(() -> {
				build(p, 2, 2);
				p.selectFrame(0, true);
				tap(p, open(p).timeRect);
				DesktopActionResolver.textAnswers.add("250");
				LayersTest.choose(p, 0);
			});
			h.on(() -> {
				assertEquals(250 + " " + Util.defaultFrameDuration, p.frames.get(0).duration + " " + p.frames.get(2).duration);
				undo(p);
				assertEquals(Util.defaultFrameDuration, p.frames.get(0).duration);
			});
		});
	}

	/** The clock button: 更改所有帧的时间 with a typed 120 ms. */
	@Test
	public void setFramesTime() throws Exception {
		EditorHarness.run(h -> {
			Pixly p = h.pixly;
			h.on(() -> {
				build(p, 2, 2);
				for (int i = 0; i < 4; i++) p.frames.get(i).duration = 100 + i;
				tap(p, open(p).timeRect);
				DesktopActionResolver.textAnswers.add("120");
				LayersTest.choose(p, 1);
			});
			h.on(() -> {
				for (int i = 0; i < 4; i++) assertEquals(120, p.frames.get(i).duration);
				undo(p);
				for (int i = 0; i < 4; i++) assertEquals(100 + i, p.frames.get(i).duration);
			});
		});
	}

	/** The onion button: 一帧 ghosts the frame before on the canvas; a device without it gets a message. */
	@Test
	public void onionSkinning() throws Exception {
		edit(p -> {
			doc(p, 2, 2, true);
			p.getBackBuffer().setColor(1, 0, 0, 1);
			p.getBackBuffer().fill();
			p.uploadFrameToFrameSheet();
			p.insertFrame(1, false);
			p.selectFrame(1, true);
			int plain = centre(p);
			tap(p, open(p).clearRect);
			LayersTest.choose(p, 1);
			assertEquals(1, p.onionskinning);
			int ghost = centre(p);
			assertTrue(Integer.toHexString(plain) + " -> " + Integer.toHexString(ghost), (ghost >>> 24) > (plain >>> 24) && (ghost >> 8 & 0xFF) < (plain >> 8 & 0xFF));
			p.canUseOnionSkinning = false;
			tap(p, p.animationEditor.clearRect);
			assertTrue(p.panels.first() instanceof MultiAnswerDialog);
		});
	}

	/** On an opaque canvas the frame before shows faintly through the current one. */
	@Test
	public void onionSkinningOpaque() throws Exception {
		edit(p -> {
			doc(p, 2, 2, false);
			int own = centre(p);
			p.insertFrame(1, false);
			p.selectFrame(1, true);
			int plain = centre(p);
			tap(p, open(p).clearRect);
			LayersTest.choose(p, 1);
			int ghost = centre(p);
			assertTrue(Integer.toHexString(plain) + " -> " + Integer.toHexString(ghost), (ghost >> 8 & 0xFF) < (plain >> 8 & 0xFF) && (ghost >> 8 & 0xFF) > 0x80);
			p.selectFrame(0, true);
			assertEquals(own, centre(p)); // under the blank frame's ghost the frame keeps its strength
		});
	}

	/** The screen pixel at the canvas centre after a render. */
	static int centre(Pixly p) {
		p.render();
		ByteBuffer b = ByteBuffer.allocateDirect(4);
		Gdx.gl.glReadPixels(Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2, 1, 1, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, b);
		return b.getInt(0);
	}

	/** Playing, the mini view shows each frame for its own duration: 200 ms, then 60 s. */
	@Test
	public void miniViewPlayback() throws Exception {
		EditorHarness.run(h -> {
			MiniView m = h.pixly.miniView;
			h.on(() -> {
				build(h.pixly, 2, 1);
				h.pixly.setFrameDuration(h.pixly.frames.get(0), 200);
				h.pixly.setFrameDuration(h.pixly.frames.get(1), 60000);
				m.setShowing(true);
				m.state = MiniView.NORMAL;
				m.play.callback.trigger();
				m.accm = 0.25f;
			});
			h.frames(1);
			assertEquals(1, (int) h.call(() -> m.currentFrame));
			h.frames(3);
			assertEquals(1, (int) h.call(() -> m.currentFrame));
		});
	}
}
