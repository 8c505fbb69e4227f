/*
 * Exports FilesTest's two-frame document as a GIF, a single PNG, numbered PNGs, a sprite sheet and
 * shared files, then decodes each output with javax.imageio and compares its pixels with the
 * frames the editor shows. shown builds each frame's expected image by stacking layers, pixels
 * turns decoded ARGB into the RGBA form Pixmap uses, and export runs a job and answers its save
 * dialog in a temporary directory. The share tests write under the user's home instead and delete
 * the file afterwards; scanMedia and share calls are checked among the calls recorded in h.ar.
 */
package com.zalnodor.pixly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.zalnodor.pixly.desktop.EditorHarness;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import org.junit.Test;

/** The exports and shares of the 文件 menu, decoded again (javax.imageio) and compared with FilesTest's document. */
public class ExportTest {
	/** Each frame as shown: the top visible layer's pixel (the document has only opaque and clear pixels), 0 where none. */
	static int[][] shown(Pixly p) {
		int[][] frames = new int[p.getFrameCount()][p.imageWidth * p.imageHeight];
		for (int f = 0; f < frames.length; f++)
			for (int i = 0; i < frames[f].length; i++)
				for (int l = p.layerCount - 1; l >= 0 && frames[f][i] == 0; l--) {
					// Cells are stored frame-major, so frame f's layer l is at f * layerCount + l.
					Frame c = p.frames.get(f * p.layerCount + l);
					if (c.visible) frames[f][i] = c.backBuffer.getPixel(i % p.imageWidth, i / p.imageWidth);
				}
		return frames;
	}

	/** The w x h pixels at (x0, y0), every scale-th pixel, as RGBA; 0 where clear. */
	static int[] pixels(BufferedImage image, int x0, int y0, int w, int h, int scale) {
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			int argb = image.getRGB(x0 + i % w * scale, y0 + i / w * scale);
			// getRGB gives ARGB; moving alpha from the top byte to the bottom gives RGBA, so
			// 0xFF112233 becomes 0x112233FF. A zero alpha maps to 0 whatever the colour bits,
			// matching clear pixels in shown.
			px[i] = argb >>> 24 == 0 ? 0 : argb << 8 | argb >>> 24;
		}
		return px;
	}

	/** Checks a GIF's frames (size, pixels, delays in 1/100 s) against the document's frames. */
	static void assertGIF(File file, int[][] frames, int scale) throws Exception {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(file));
		assertEquals(frames.length, reader.getNumImages(true));
		for (int f = 0; f < frames.length; f++) {
			BufferedImage image = reader.read(f);
			// Each frame is the 5x3 document scaled, so scale 76 gives 380x228.
			assertEquals(5 * scale + "x" + 3 * scale, image.getWidth() + "x" + image.getHeight());
			assertArrayEquals(frames[f], pixels(image, 0, 0, 5, 3, scale));
			IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(f).getAsTree("javax_imageio_gif_image_1.0");
			// delayTime is in hundredths of a second; the first frame is expected to last 5 and
			// each later one 12.
			assertEquals(f == 0 ? "5" : "12", ((IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
		}
		reader.dispose();
	}

	/** FilesTest's document, its frames as shown, and the save dialog of the job answered with name in dir. */
	static int[][] export(EditorHarness h, Runnable job, String dir, String name) throws Exception {
		return h.call(() -> {
			FilesTest.makeDocument(h.pixly);
			// Frame 1 is made current before the job so the single-frame export proves it writes
			// the current frame, not frame 0.
			h.pixly.selectFrame(1, true);
			job.run();
			FilesTest.pickSave(h.pixly, Gdx.files.absolute(dir + "/" + name));
			return shown(h.pixly);
		});
	}

	@Test
	public void gifHasEveryFrameWithItsDuration() throws Exception {
		String dir = FilesTest.tempDir();
		EditorHarness.run(h -> {
			int[][] frames = export(h, h.pixly::exportGIF, dir, "anim.gif");
			assertGIF(new File(dir, "anim.gif"), frames, 1);
			assertTrue(h.ar.calls.contains("scanMedia " + dir + "/anim.gif"));
		});
	}

	@Test
	public void frameIsTheCurrentFrameAsShown() throws Exception {
		String dir = FilesTest.tempDir();
		EditorHarness.run(h -> {
			int[][] frames = export(h, h.pixly::exportFrame, dir, "one.png");
			assertArrayEquals(frames[1], pixels(ImageIO.read(new File(dir, "one.png")), 0, 0, 5, 3, 1));
		});
	}

	@Test
	public void framesAreOnePngEach() throws Exception {
		String dir = FilesTest.tempDir();
		EditorHarness.run(h -> {
			int[][] frames = export(h, h.pixly::exportFrames, dir, "walk.png");
			for (int f = 0; f < frames.length; f++)
				assertArrayEquals(frames[f], pixels(ImageIO.read(new File(dir, "walk_" + (f + 1) + ".png")), 0, 0, 5, 3, 1));
			// The directory holds only the two numbered files, walk_1.png and walk_2.png, and no
			// plain walk.png.
			assertEquals(2, new File(dir).list().length);
		});
	}

	@Test
	public void spriteSheetHasTheFramesSideBySide() throws Exception {
		String dir = FilesTest.tempDir();
		EditorHarness.run(h -> {
			int[][] frames = export(h, h.pixly::exportSpriteSheet, dir, "sheet.png");
			BufferedImage sheet = ImageIO.read(new File(dir, "sheet.png"));
			// Two 5-pixel-wide frames side by side make a 10x3 sheet, frame f starting at x = f *
			// 5.
			assertEquals("10x3", sheet.getWidth() + "x" + sheet.getHeight());
			for (int f = 0; f < frames.length; f++)
				assertArrayEquals(frames[f], pixels(sheet, f * 5, 0, 5, 3, 1));
		});
	}

	@Test
	public void shareWritesTheFrameScaledUnderExternalStorage() throws Exception {
		File file = new File(System.getProperty("user.home"), "Pixly/share.png");
		EditorHarness.run(h -> {
			int[][] frames = h.call(() -> {
				FilesTest.makeDocument(h.pixly);
				h.pixly.share();
				return shown(h.pixly);
			});
			assertTrue(h.ar.calls.contains("share Pixly/share.png"));
			BufferedImage image = ImageIO.read(file);
			// Scaled by 102, the 5x3 frame is 510x306; sampling starts at 101, the last pixel of
			// the first 102-pixel block, and steps 102, so each sample falls in the block of one
			// image pixel.
			assertEquals("510x306", image.getWidth() + "x" + image.getHeight());
			assertArrayEquals(frames[0], pixels(image, 101, 101, 5, 3, 102));
		});
		file.delete();
	}

	@Test
	public void shareGIFWritesTheAnimationScaledUnderExternalStorage() throws Exception {
		File file = new File(System.getProperty("user.home"), "Pixly/share.gif");
		EditorHarness.run(h -> {
			int[][] frames = h.call(() -> {
				FilesTest.makeDocument(h.pixly);
				h.pixly.shareGIF();
				return shown(h.pixly);
			});
			assertTrue(h.ar.calls.contains("shareGIF Pixly/share.gif"));
			// The shared GIF holds the same frames, each scaled by 76.
			assertGIF(file, frames, 76);
		});
		file.delete();
	}
}
