/*
 * Encodes one 32x32 frame with PixlyGIFEncoder and decodes it with ImageIO. Pixels 0 to 298 get
 * 299 distinct colours and the other 725 share 0xc8285a, giving 300 colours, so the palette must
 * drop some colours yet keep the dominant one.
 */
package com.zalnodor.pixly;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.GdxNativesLoader;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

public class GifEncoderTest {
	/** Over 256 colours, the table keeps the most frequent ones: the colour of most pixels comes out exactly. */
	@Test
	public void frameOfManyColoursKeepsItsMainColour() throws Exception {
		GdxNativesLoader.load();
		Pixmap p = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
		for (int i = 0; i < 32 * 32; i++)
			p.drawPixel(i % 32, i / 32, i < 299 ? (i & 0xff) << 24 | (i >> 8) * 100 << 16 | 0xffff : 0xc8285aff);
		PixlyGIFEncoder gif = new PixlyGIFEncoder();
		gif.writeHeader(32, 32, 8, false);
		gif.writeFrame(p, 100);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gif.finish(out);
		p.dispose();
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		// Only the 725 dominant pixels are checked, and getRGB's alpha byte is masked off.
		for (int i = 299; i < 32 * 32; i++)
			assertEquals(0xc8285a, decoded.getRGB(i % 32, i / 32) & 0xffffff);
	}
}
