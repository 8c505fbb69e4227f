/*
 * Checks whether a pixmap holds only fully opaque pure black and pure white pixels, and converts a
 * pixmap in place to that two-color form using alpha and luminance. Both methods compare against
 * or write the packed RGBA8888 values blackColor and whiteColor. Both leave the pixel buffer's
 * position at 0, so later readers of getPixels start from the first byte.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 模式类(位模式)
 * <li>  contains a static method to convert format of pixmap
 */
public class PatternUtils {
	/**
	 * 判断图像是否不是纯黑白(不透明)格式
	 */
	public static boolean isFormatInvalid(Pixmap pixmap) {
		ByteBuffer p = pixmap.getPixels();
		boolean isRgba = pixmap.getFormat() == Pixmap.Format.RGBA8888;
		// Formats other than RGBA8888 and RGB888 are checked pixel by pixel, comparing each
		// getPixel result with the two packed values.
		if (!isRgba && pixmap.getFormat() != Pixmap.Format.RGB888) {
			for (int y = 0; y < pixmap.getHeight(); y++) {
				for (int x = 0; x < pixmap.getWidth(); x++) {
					int c = pixmap.getPixel(x, y);
					if (c != blackColor && c != whiteColor) {
						return true;
					}
				}
			}
			return false;
		}
		boolean formatInvalid = false;
		while (!formatInvalid && p.hasRemaining()) {
			byte r = p.get();
			byte g = p.get();
			byte b = p.get();
			byte a = isRgba ? p.get() : -1;
			// Bytes are signed, so 255 reads as -1. A pixel passes only when alpha is 255 and r, g
			// and b are all 0 or all 255.
			if (a != -1 || r != g || r != b || g != b || (r != 0 && r != -1)) {
				formatInvalid = true;
			}
		}
		((Buffer) p).position(0);
		return formatInvalid;
	}

	/**
	 * 按亮度将图像转换为黑白两色，透明像素变为白色
	 */
	public static void convertFormat(Pixmap pixmap) {
		// tmp is one static scratch Color that every call reuses.
		Color color = tmp;
		int height = pixmap.getHeight();
		for (int y = 0; y < height; y++) {
			int width = pixmap.getWidth();
			for (int x = 0; x < width; x++) {
				Color.rgba8888ToColor(color, pixmap.getPixel(x, y));
				// Pixels under half opacity become white whatever their color. Opaque pixels split
				// on luminance, and a value equal to middleLuminance counts as white.
				if (color.a < 0.5f) {
					pixmap.drawPixel(x, y, whiteColor);
				} else if (ColorUtil.getColorLuminance(color.r, color.g, color.b) >= ColorUtil.middleLuminance) {
					pixmap.drawPixel(x, y, whiteColor);
				} else {
					pixmap.drawPixel(x, y, blackColor);
				}
			}
		}
		ByteBuffer p = pixmap.getPixels();
		((Buffer) p).position(0);
	}


	static final int blackColor = Color.rgba8888(Color.BLACK);
	static final int whiteColor = Color.rgba8888(Color.WHITE);
	private static final Color tmp = new Color();

}
