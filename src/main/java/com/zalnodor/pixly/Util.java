/*
 * Static helpers shared across an image and animation editing app: screen-scaled sizes, colors and
 * file-type lists; pixmap copies and transforms; rectangle clamping; animated selection marquees;
 * date labels; and loading of images, atlases and animation metadata. Device type and density are
 * worked out when the class loads, and every size constant is derived from them, so the class must
 * not be touched before the Gdx application is running. Some methods depend on an earlier call:
 * drawMarquee needs loadTextures, getString needs loadStrings, and disposeShaders needs
 * createShaders. drawMarquee and removeBackground write to the same static scratch objects, so
 * their calls must not overlap.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.ShortArray;
import com.badlogic.gdx.utils.StreamUtils;
import com.badlogic.gdx.utils.XmlReader;
import com.zalnodor.pixly.ui.MultiAnswerDialog;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;
import java.util.ResourceBundle;

public class Util {
	/** The golden ratio, phi, (1 + |/5) / 2, and its inverse. */
	public static final float phi = (1 + (float)Math.sqrt(5)) / 2, invphi = -(1 - (float)Math.sqrt(5)) / 2;

	/** Whether the device is a handset (0), tablet (1) or a desktop app (2). */
	public static int deviceType;
	/**
	 * True on non-desktop devices whose shorter screen side is at most superSmallDeviceDP pixels.
	 * This changes how density is computed below.
	 */
	public static boolean isSuperSmallDevice;
	/**
	 * Multiplier that turns the dp values below into pixels. It is set once in the static block
	 * that follows.
	 */
	public static float density;

	/** The width threshold for deciding if the device is Handset or Tablet, in DPs. */
	public static final float androidHandsetMaxDP = 475f * Gdx.graphics.getDensity(), superSmallDeviceDP = 325f * Gdx.graphics.getDensity();

	static {
		// Static initializers run in textual order, so androidHandsetMaxDP is already set here,
		// and the dp constants declared further down read the final density. Example: getDensity 2
		// gives thresholds of 950 and 650 pixels, so a 1080-pixel short side counts as Tablet.
		// Later, getDensity 0.75 on a device that is not super small gives round(1.333) = 1, so
		// density equals scale.
		if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
			deviceType = Devices.Computer;
			isSuperSmallDevice = false;
		} else {
			// Decide by the shorter side of the screen
			int shortSide = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
			deviceType = shortSide < androidHandsetMaxDP ? Devices.Handset : Devices.Tablet;
			isSuperSmallDevice = shortSide <= superSmallDeviceDP;
		}
		float scale = deviceType != Devices.Computer ? 1f : 2.1666667f;
		if (Gdx.graphics.getDensity() > 1f)
			density = isSuperSmallDevice ? scale : Gdx.graphics.getDensity() * scale;
		else if (isSuperSmallDevice)
			density = scale / Math.round(1f / Math.min(Gdx.graphics.getDensity(), 0.5f));
		else
			density = scale / Math.round(1f / Gdx.graphics.getDensity());
	}

	/**
	 * Each value is rounded to whole pixels except the line widths and dialog widths. For example,
	 * with a density of 2.1666667, dp16 = round(34.67) = 35 and dp48phi = round(104 * 1.618) =
	 * 168. scrollThresholdSquared lets callers compare squared distances and skip a square root.
	 */
	public static final float		dp96 = Math.round(96 * density), dp64 = Math.round(64 * density), dp48 = Math.round(48 * density), dp40 = Math.round(40 * density), dp36 = Math.round(36 * density),
									dp32 = Math.round(32 * density), dp24 = Math.round(24 * density), dp20 = Math.round(20 * density), dp16 = Math.round(16 * density),
									dp12 = Math.round(12 * density), dp8 = Math.round(8 * density), dp6 = Math.round(6 * density), dp4 = Math.round(4 * density), dp2 = Math.round(2 * density), dp1 = Math.round(1 * density),
									miniOffset = deviceType == Devices.Handset ? dp4 : dp8, transparentGridSize = Math.round(10 * density),
									dp48phi = Math.round(dp48 * phi), dp48phi2 = Math.round(dp48 * phi * phi), dp48phi3 = Math.round(dp48 * phi * phi * phi), dp48invphi = Math.round(dp48 * invphi),
									rulerSize = dp16, rulerMinimumOffset = deviceType == Devices.Handset ? dp8 : deviceType == Devices.Tablet ? dp16 : dp32,
									uniLine = density, duoLine = density * 2f,
									gridMinThicknessDots = uniLine * (deviceType == Devices.Computer ? 2 : 1),
									gridMaxThicknessDots = uniLine * (deviceType == Devices.Computer ? 10 : 5),
									gridMinThicknessLines = uniLine * (deviceType == Devices.Computer ? 1 : 0.5f),
									gridMaxThicknessLines = uniLine * (deviceType == Devices.Computer ? 5 : 2.5f),
									dialogGeneralWidth = 480 * density, dialogGreatWidth = 560 * density, dialogTitleBarHeight = (float)(int) (deviceType == Devices.Handset ? dp32 : 28 * density * 2f), dialogButtonHeight = (float)(int) dp48,
									mouseScrollSpeed = dp16, scrollThreshold = dp8, scrollThresholdSquared = scrollThreshold * scrollThreshold,
									pixelGridThreshold = deviceType == Devices.Computer ? 0.15f : 0.075f, pixelDotsGridThreshold = deviceType == Devices.Computer ? 0.1f : 0.05f;

	/**
	 * Plain lowercase extensions without a dot, in the same form that getExtension returns.
	 */
	public static final String[]	supportedImagesExtensions = { "png", "jpg", "jpeg", "bmp" },
									supportedImagesMimeTypes = { "image/png", "image/bmp", "image/x-windows-bmp", "image/jpeg", "image/pjpeg", "application/vnd.google-apps.photo" },
									supportedAnimExtensions = { "png", "jpg", "jpeg", "bmp", "anim", "xml", "txt" },
									supportedAnimMimeTypes = { "image/png", "image/bmp", "image/x-windows-bmp", "image/jpeg", "image/pjpeg", "application/vnd.google-apps.photo",
																"application/xml", "text/xml", "text/plain",
																"image/anim", "application/vnd.google-apps.unknown", "application/octet-stream" },
									supportedPaletteMimeTypes = { "image/png", "image/jpeg", "image/pjpeg", "image/bmp", "text/plain", "application/octet-stream" };

	public final static int currentBuild = 34;
	/**
	 * 32 * 1024 * 1024 = 33,554,432 bytes.
	 */
	public final static int undoMemory = 32 * 1024 * 1024;

	public static final Color 		dialogBackColor = new Color(0.8117647f, 0.827451f, 0.85490197f, 1),	titleBarColor = new Color(0.72156864f, 0.7607843f, 0.85490197f, 1), buttonColor = new Color(0.8745098f, 0.8901961f, 0.92156863f, 1),
									selectedButtonColor = new Color(0.6019f, 0.6019f, 0.9f, 1), scrollBarColor = new Color(0.9f, 0.6019f, 0.6019f, 1),
									lineColor = new Color(0.14509805f, 0.16078432f, 0.27450982f, 1),
									textFieldColor = Color.WHITE, shadowColor = new Color(0.25f, 0.25f, 0.35f, 0.5f),
									selectedColor = new Color(49/255f, 143/255f, 67/255f, 1),
									glowRed = new Color(0.7058824f, 0.3529412f, 0.3529412f, 0.7f), glowGreen = new Color(0.3529412f, 0.7058824f, 0.3529412f, 0.7f),
									menusBackgroundColor = new Color(0.8f, 0.901f, 1f, 0.75f),
									marqueeAddColor = new Color(0.4f, 0.3f, 0.2f, 1), marqueeFinalColor = new Color(0.2f, 0.4f, 0.3f, 1);

	public static final float		toastMementoTime = 1.25f, toastToolTime = 1f, toastShortTime = 2.5f, toastLoadTime = 7f, toastErrorTime = 4f,
									maxZoom = 128, minZoom = 0.5f;
	public static final long		holdTime = 500;

	public static final String		animMimeType = "application/octet-stream", defaultBackgroundColor = "#9099A0FF";
	/**
	 * Integer division makes defaultFrameDuration 33, not 33.33.
	 */
	public static final int			defaultFrameDuration = 1000 / 30, shareScaleSize = 512, shareGIFScaleSize = 384;

	public static Texture checked = null;

	/**
	 * Both comparators put directories ahead of files and sort same-kind entries by name with the
	 * natural-order comparator. That comparator is declared further down, but it is read only when
	 * compare runs, so the order of declaration is harmless.
	 */
	public static Comparator<FileHandle> filesDefaultOrderer = new Comparator<FileHandle>() {
		@Override
		public int compare (FileHandle lhs, FileHandle rhs) {
			if (lhs.isDirectory() == rhs.isDirectory())
				return naturalOrderComparator.compare(lhs.name(), rhs.name());
			// Directories first
			return lhs.isDirectory() ? -1 : 1;
		}
	};
	public static Comparator<DropboxWrapper> dropboxDefaultOrderer = new Comparator<DropboxWrapper>() {
		@Override
		public int compare (DropboxWrapper lhs, DropboxWrapper rhs) {
			if (lhs.isDir == rhs.isDir)
				return naturalOrderComparator.compare(lhs.name, rhs.name);
			// Directories first
			return lhs.isDir ? -1 : 1;
		}
	};
	public static NaturalOrderComparator naturalOrderComparator = new NaturalOrderComparator();

	public static ResourceBundle rb;
	public static Preferences preferences;

	public static Rectangle viewportRect = new Rectangle(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	public static ShaderProgram gridShader, blendShader;

	public static final Color modalWorkspaceColor = new Color(0.8f, 0.901f, 1f, 0.75f);

	/** Types of devices. Values: {@value Handset}, {@value Tablet} and {@value Computer}. */
	public static class Devices {
		public static final int Handset = 0, Tablet = 1, Computer = 2;
	}

	/**
	 * The static block below replaces this instance with a new Json that has the Grid serializer
	 * registered. Only that second instance stays in use.
	 */
	public static Json json = new Json();
	static {
		json = new Json();
		json.setSerializer(Grid.class, new Grid.Serializer());
	}

	/**
	 * Counts four bytes per pixel, so a 512 by 512 pixmap comes to 1,048,576 bytes whatever its
	 * format.
	 */
	public static int getPixmapSizeInBytes (Pixmap pixmap) {
		return pixmap.getWidth() * pixmap.getHeight() * 4;// TODO: Determine based on the format, instead of hard coding the bpp
	}

	/**
	 * Posting the request means it runs on the render thread, so any thread may call this.
	 */
	static void requestAsyncRendering () {
		Gdx.app.postRunnable(new Runnable() { @Override public void run () { Gdx.graphics.requestRendering(); } });
	}


	public static Input.Orientation getCurrentDeviceOrientation () {
		return Gdx.graphics.getWidth() >= Gdx.graphics.getHeight() ? Input.Orientation.Landscape : Input.Orientation.Portrait;
	}

	/**
	 * Needs the asset manager to have finished loading this texture, because get throws otherwise.
	 * Both drawMarquee overloads draw with checked.
	 */
	static public void loadTextures (AssetManager assets) {
		checked = assets.get("data/marqueeChecked.png", Texture.class);
	}

	/**
	 * Even-odd ray cast over the sprite's four corners. getVertices holds 5 floats per vertex with
	 * x and y first, so i steps 0, 5, 10, 15 while j trails one corner behind, starting at the
	 * last. Each edge that spans testy and crosses it left of testx flips the result, so an odd
	 * count means inside.
	 */
	static public boolean spriteContains (Sprite sprite, int testx, float testy) {
		float[] vertices = sprite.getVertices();
		boolean result = false;

		// raycast approach
		for (int i = 0, j = 15; i <= 15; j = i, i += 5)
			// Check for intersection of the horizontal
			if ((vertices[1 + i] < testy && vertices[1 + j] >= testy) || (vertices[1 + j] < testy && vertices[1 + i] >= testy)) {
				// Compute the x coordinate
				if (vertices[i] + (testy - vertices[1 + i]) / (vertices[1 + j] - vertices[1 + i]) * (vertices[j] - vertices[i]) < testx)
					result = !result;
			}
		return result;
	}


	/**
	 * Failed compilation is only logged, and the uncompiled program is still stored. Callers can
	 * check isCompiled themselves.
	 */
	static public void createShaders () {
		gridShader = new ShaderProgram(Gdx.files.internal("data/grid.vert"), Gdx.files.internal("data/grid.frag"));
		if (!gridShader.isCompiled())
			Gdx.app.error("Grid Shader failed to load", "log: " + gridShader.getLog());
		blendShader = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/sliderBlend.frag"));
		if (!blendShader.isCompiled())
			Gdx.app.error("Blend Shader failed to load", "log: " + blendShader.getLog());
	}

	/**
	 * Requires createShaders to have been called; afterwards the stored programs are disposed and
	 * must not be used.
	 */
	static public void disposeShaders () {
		gridShader.dispose();
		blendShader.dispose();
	}


	/**
	 * Example: a tablet 1920 pixels wide with density 2 gets min(1720, 1920 - 192) = 1720.
	 * Handsets always get the full width minus dp48 on each side.
	 */
	public static float fastDialogWidth () {
		if (deviceType != Devices.Handset)
			return Math.min(860 * density, Gdx.graphics.getWidth() - dp48 * 2);
		else
			return Gdx.graphics.getWidth() - dp48 * 2;
	}

	/**
	 * Same as the no-argument version, except the width is given in dp instead of the fixed 860.
	 */
	public static float fastDialogWidth (float width) {
		if (deviceType != Devices.Handset)
			return Math.min(width * density, Gdx.graphics.getWidth() - dp48 * 2);
		else
			return Gdx.graphics.getWidth() - dp48 * 2;
	}


	/** Returns the area of two rectangles' intersection. */
	public static int intersectingArea (int Left1, int Right1, int Top1, int Bottom1, int Left2, int Right2, int Top2, int Bottom2) {
		// Bottom is expected to be larger than Top. Example: (0..10, 0..10) against (5..15, 8..20)
		// gives 5 * 2 = 10, and rectangles that do not overlap get 0 because each overlap is
		// clamped at zero.
		int 	xOverlap = Math.max(0, Math.min(Right1, Right2) - Math.max(Left1, Left2)),
				yOverlap = Math.max(0, Math.min(Bottom1, Bottom2) - Math.max(Top1, Top2));
		return xOverlap * yOverlap;
	}


	/** Prints the trace to the log. */
	public static void printStackTrace (String tag) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (int i = 2 /* ignoring getStackTrace() and printStackTrace() */; i < stackTrace.length; i++)
			Gdx.app.log(tag, stackTrace[i].toString());
	}


	/**
	 * getPixel returns RGBA8888, so the low byte is alpha. The scan stops at the first pixel that
	 * is not fully opaque.
	 */
	public static boolean hasTransparency (Pixmap input) {
		boolean foundAlpha = false;
		for (int i = 0; i < input.getHeight() && !foundAlpha; i++)
			for (int j = 0; j < input.getWidth() && !foundAlpha; j++)
				if ((input.getPixel(j, i) & 0x000000FF) != 0x000000FF)
					foundAlpha = true;
		return foundAlpha;
	}


	/**
	 * mirrorH, mirrorV and rotate180 each return a new RGBA8888 pixmap of the same size that the
	 * caller owns and must dispose. The reversed y loop has no effect on the result.
	 */
	public static Pixmap mirrorH (Pixmap image) {
		int height = image.getHeight(), width = image.getWidth();
		Pixmap result = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		for (int y = height - 1; y >= 0; y--)
			for (int x = 0; x < width; x++)
				result.drawPixel(x, y, image.getPixel(width - x - 1, y));
		return result;
	}


	public static Pixmap mirrorV (Pixmap image) {
		int height = image.getHeight(), width = image.getWidth();
		Pixmap result = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		for (int y = height - 1; y >= 0; y--)
			for (int x = 0; x < width; x++)
				result.drawPixel(x, y, image.getPixel(x, height - y - 1));
		return result;
	}


	public static Pixmap rotate180 (Pixmap image) {
		int height = image.getHeight(), width = image.getWidth();
		Pixmap result = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		for (int y = height - 1; y >= 0; y--)
			for (int x = 0; x < width; x++)
				result.drawPixel(x, y, image.getPixel(width - x - 1, height - y - 1));
		return result;
	}


	/**
	 * The result swaps width and height and takes the source's format. Result pixel (x, y) comes
	 * from source (width - y - 1, x); for a 3 by 2 source, result (0, 0) is source (2, 0).
	 */
	public static Pixmap rotate90cw (Pixmap image) {
		int height = image.getHeight(), width = image.getWidth();
		Pixmap result = new Pixmap(height, width, image.getFormat());
		for (int y = 0; y < width; y++)
			for (int x = 0; x < height; x++)
				result.drawPixel(x, y, image.getPixel(width - y - 1, x));
		return result;
	}


	/**
	 * Result pixel (x, y) comes from source (y, height - x - 1); for a 3 by 2 source, result (0,
	 * 0) is source (0, 1). This method always returns RGBA8888.
	 */
	public static Pixmap rotate90ccw (Pixmap image) {
		int height = image.getHeight(), width = image.getWidth();
		Pixmap result = new Pixmap(height, width, Pixmap.Format.RGBA8888);
		for (int y = 0; y < width; y++)
			for (int x = 0; x < height; x++)
				result.drawPixel(x, y, image.getPixel(y, height - x - 1));
		return result;
	}

	/**
	 * Produces the same copy as mirrorV, but returns null for a null source instead of throwing.
	 */
	public static Pixmap flipY (Pixmap src) {
		if (src == null)
			return null;
		int width = src.getWidth(), height = src.getHeight();
		Pixmap result = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				result.drawPixel(x, y, src.getPixel(x, height - y - 1));
		return result;
	}

	/** Returns a pixmap with the pixels of origin selected by the blob, optionally with the old back color removed.
	 *
	 * @return the pixmap, or null if the blob gave no pixels. */
	public static Pixmap getSelectedPixmap (ImageBlob selection, Pixmap origin, Color oldBackColor, boolean removeBackColor) {
		// ImageBlob decides which pixels are copied. Background removal runs on the copy only, so
		// origin is left unchanged.
		Pixmap result = selection.getPixels(origin);
		if (result == null) {
			return null;
		} else if (removeBackColor) {
			int colorInt = Color.rgba8888(oldBackColor);
			Util.removeBackground(result, colorInt, false);
		}
		return result;
	}


	/** Same as {@link #getSelectedPixmap}, but for premultiplied selections. */
	public static Pixmap getSelectedPremultipliedPixmap (ImageBlob selection, Pixmap origin, Color oldBackColor, boolean removeBackColor) {
		Pixmap result = selection.getPixelsPremultiplied(origin);
		if (result == null) {
			return null;
		}
		if (removeBackColor) {
			int colorInt = Color.rgba8888(oldBackColor);
			Util.removeBackground(result, colorInt, true);
		}
		return result;
	}



	/** Clears every non-transparent pixel whose color, divided by its alpha, matches color. */
	public static void removeBackground (Pixmap image, int color, boolean lastWasPremultiplied) {
		// Without this, drawing 0 would blend over the pixel and leave it unchanged.
		image.setBlending(Pixmap.Blending.None);
		// This loop leaves blending set to None on the image once it returns. Example: a pixel
		// with alpha 0.5 and red 0.25 becomes red 0.5 after the division, and is cleared only if
		// that matches color.
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				int pixel = image.getPixel(x, y);
				// Fully transparent pixels are skipped, which also avoids dividing by a zero
				// alpha.
				if ((pixel & 0x000000FF) != 0) {
					tmpColor.set(pixel);
					float oneOverAlpha = 1 / tmpColor.a;
					tmpColor.mul(oneOverAlpha, oneOverAlpha, oneOverAlpha, 1);
					if (Color.rgba8888(tmpColor) == color) {
						image.drawPixel(x, y, 0);
					}
				}
			}
	}


	/**
	 * Only an exact zero (transparent black) becomes replacement. Every other pixel keeps its RGB
	 * and is made fully opaque by setting the low alpha byte to 0xFF.
	 */
	public static void removeTransparency (Pixmap image, int replacement) {
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				int pixel = image.getPixel(x, y);
				image.drawPixel(x, y, pixel == 0 ? replacement : pixel | 0x000000FF);
			}
	}


	/**
	 * Both the root and the English bundle read the same properties file. The locale picks the
	 * bundle through the builder.
	 */
	public static void loadStrings (Locale locale) {
		ResourceBundleResourceBuilder	builder = new ResourceBundleResourceBuilder();
		builder.root(Gdx.files.internal("data/languages/en.properties"));
		builder.bundle(Locale.ENGLISH, Gdx.files.internal("data/languages/en.properties"));
		rb = builder.build(locale);
	}

	/**
	 * rb stays null until loadStrings has run.
	 */
	public static String getString (String key) {
		return rb.getString(key);
	}

	/** Parses the "#RRGGBBAA" part of the string into the given color. */
	public static boolean stringToColor (String str, Color toSet) {
		try {
			// With no '#', indexOf returns -1 and parsing starts at index 0. Example: "#9099A0FF"
			// gives r 0x90, g 0x99, b 0xA0 and a 0xFF, packed as RGBA8888.
			int start = str.indexOf("#") + 1;
			int r = Integer.parseInt(str.substring(start, start += 2), 16), g = Integer.parseInt(str.substring(start, start += 2), 16), b = Integer.parseInt(str.substring(start, start += 2), 16);
			int a = Integer.parseInt(str.substring(start, start += 2), 16);
			// toSet is only written once all four channels have parsed. A short or non-hex string
			// throws first, leaves toSet unchanged and returns false.
			toSet.set(r << 24 | g << 16 | b << 8 | a);
			return true;
		} catch (Exception e) {
			Gdx.app.error("stringToColor", "Failed to convert string to color", e);
			return false;
		}
	}


	/**
	 * Changes rect in place and returns it, or returns null after zeroing its size when the two do
	 * not overlap; edges that only touch count as no overlap. Example: rect (-5, 2, 10, 10)
	 * clamped to (0, 0, 8, 8) becomes (0, 2, 5, 6).
	 */
	public static Rectangle releaseClampRect (Rectangle rect, Rectangle clampTo) {
		if (rect == null)
			return null;
		float	clampToX2 = clampTo.x + clampTo.width, clampToY2 = clampTo.y + clampTo.height,
				rectX2 = rect.x + rect.width, rectY2 = rect.y + rect.height;
		if (rect.x >= clampToX2 || rect.y >= clampToY2 || rectX2 <= clampTo.x || rectY2 <= clampTo.y) {
			rect.setSize(0, 0);
			return null;
		}

		if (rect.x < clampTo.x) {
			rect.width += (rect.x - clampTo.x);
			rect.x = clampTo.x;
		}
		if (rect.y < clampTo.y) {
			rect.height += (rect.y - clampTo.y);
			rect.y = clampTo.y;
		}
		rect.width = Math.min(clampToX2 - rect.x, rect.width);
		rect.height = Math.min(clampToY2 - rect.y, rect.height);
		return rect;
	}


	/** Clamps strictly, made so the rectangle can be used for selectionMask. */
	public static void clampRect (Rectangle rect, Rectangle clampTo) {
		if (rect == null)
			return;
		float clampToX2 = clampTo.x + clampTo.width, clampToY2 = clampTo.y + clampTo.height;

		// The origin is clamped to the range 0 through clampToX2 - 1 and 0 through clampToY2 - 1,
		// not to clampTo.x and clampTo.y. Width and height are then bounded so that x + width
		// stays between 0 and clampToX2, and negative sizes are allowed.
		rect.x = Math.max(0, Math.min(clampToX2 - 1, rect.x));
		rect.y = Math.max(0, Math.min(clampToY2 - 1, rect.y));
		// Example: rect (20, -3, 5, 4) inside (0, 0, 16, 16) becomes x 15, y 0, width min(1, 5) =
		// 1, height 4.
		rect.width = Math.max(-rect.x, Math.min(clampToX2 - rect.x, rect.width));
		rect.height = Math.max(-rect.y, Math.min(clampToY2 - rect.y, rect.height));

		// If it's too small for their tastes
		if (rect.width == 0)
			if (rect.width + rect.x < clampToX2)
				rect.width = 1;
			else
				rect.width = -1;
		// A zero height becomes 1, or -1 when the rectangle sits on the far edge, so the result
		// always covers at least one row, matching the width case above.
		if (rect.height == 0)
			if (rect.height + rect.y < clampToY2)
				rect.height = 1;
			else
				rect.height = -1;
	}

	/** Turns negative width/height values to positive. */
	public static void normalizeRect (Rectangle rect) {
		// Example: x 10 with width -4 becomes x 6 with width 4, so the rectangle still covers the
		// same area.
		if (rect == null)
			return;
		if (rect.width < 0) {
			rect.x += rect.width;
			rect.width *= -1;
		}
		if (rect.height < 0) {
			rect.y += rect.height;
			rect.height *= -1;
		}
	}

	public static void fixTransparency (Pixmap pixmap) {
		// The IntBuffer shares memory with the pixmap, so the writes below change its pixels
		// directly. Any int whose low byte is zero is set to zero.
		IntBuffer pixels = pixmap.getPixels().asIntBuffer();
		while (pixels.hasRemaining()) {
			int value = pixels.get();
			int alpha = value & 0x000000FF;
			if (alpha == 0)
				value = 0;
			// get() has already moved the position forward, so the absolute put at position - 1
			// writes back to the slot just read.
			pixels.put(pixels.position() - 1, value);
		}
	}


	/** Loads an atlas' image and uv data. Always format: "atlasname.txt" "atlasname.png". */
	public static ArrayMap<String, TextureRegion> loadAtlas (AssetManager assets, String atlasName) {
		// The PNG must already be loaded in the asset manager. Each line of the TXT must read
		// "name = x y w h", with four integers split by single spaces.
		Texture atlasImage = assets.get(atlasName + ".png", Texture.class);
		String[] lines = Gdx.files.internal(atlasName + ".txt").readString().split("\n");
		ArrayMap<String, TextureRegion> results = new ArrayMap<String, TextureRegion>(lines.length);

		for (int i = 0; i < lines.length; i++) {
			// trim removes surrounding spaces and a trailing carriage return. A repeated name
			// replaces the earlier region in the map.
			String[] splits = lines[i].split("=");
			String regionName = splits[0].trim();
			splits = splits[1].trim().split(" ");
			TextureRegion region = new TextureRegion(atlasImage, Integer.parseInt(splits[0]), Integer.parseInt(splits[1]), Integer.parseInt(splits[2]), Integer.parseInt(splits[3]));
			results.put(regionName, region);
		}
		return results;
	}


	public static final long 	scrollMomentumTrack = 750;	// ms
	public static final float 	scrollMomentumDecay = 2;

	/**
	 * Scratch objects shared by removeBackground and both drawMarquee overloads.
	 */
	static Color		tmpColor = new Color();
	static Vector3 		p0 = new Vector3(), p1 = new Vector3();	// saves garbage collection
	static float[]		vertices = new float[4 * 5];				// saves garbage collection
	static Vector3		deltap = new Vector3();						// saves garbage collection

	/** Draws an animated marquee border around the given rect, which is projected to the screen with screenCamera. */
	public static void drawMarquee (float stateTime, Camera worldCamera, Camera screenCamera, Rectangle modified, Color modifiedColor, SpriteBatch batch, ShapeRenderer shapes) {
		stateTime += Gdx.graphics.getDeltaTime();
		shapes.setProjectionMatrix(worldCamera.combined);
		batch.setProjectionMatrix(worldCamera.combined);

		p0.set(modified.x, modified.y, 0);
		p1.set(modified.x + modified.width, modified.y + modified.height, 0);
		// Corners are turned into screen coordinates by screenCamera, then drawn with the
		// worldCamera projection.
		screenCamera.project(p0);
		screenCamera.project(p1);

		float lineSize = duoLine * 1.5f;
		// u spans length / dp16, so the checked texture repeats once every dp16 screen pixels; for
		// a 160-pixel edge with dp16 = 32 that is 5 repeats. Adding stateTime to the u or v range
		// scrolls the pattern, and opposite edges subtract it, so they scroll the other way. One
		// pair of edges uses the first half of the texture and the other pair uses the second
		// half.
		batch.begin();
		batch.setColor(modifiedColor);
		// Top and bottom
		batch.draw(checked, p0.x, p0.y - lineSize * 0.5f, p1.x - p0.x, lineSize, stateTime, 0f, (p1.x - p0.x) / dp16 + stateTime, 0.5f);
		batch.draw(checked, p0.x, p1.y - lineSize * 0.5f, p1.x - p0.x, lineSize, -stateTime, 0.5f, (p1.x - p0.x) / dp16 - stateTime, 1.0f);
		// Left and right
		batch.draw(checked, p0.x - lineSize * 0.5f, p0.y, lineSize, p1.y - p0.y, 0.0f, stateTime, 0.5f, (p1.y - p0.y) / dp16 + stateTime);
		batch.draw(checked, p1.x - lineSize * 0.5f, p0.y, lineSize, p1.y - p0.y, 0.5f, -stateTime, 1.0f, (p1.y - p0.y) / dp16 - stateTime);
		batch.end();
	}


	/** Draws an animated marquee along the polygon edges of the given blob, projected to the screen with screenCamera. */
	public static void drawMarquee (float stateTime, Camera worldCamera, Camera screenCamera, ImageBlob modified, Color modifiedColor, SpriteBatch batch, ShapeRenderer shapes) {
		float colorFloat = modifiedColor.toFloatBits();
		// SpriteBatch reads each vertex as x, y, packed color, u, v, so indices 2, 7, 12 and 17
		// are the four color slots. They are set once here and shared by every segment.
		vertices[2] = vertices[7] = vertices[12] = vertices[17] = colorFloat;
		float lineSize = duoLine * 1.5f;	// if a component (x/y) of the vector is < 0.0001, use offset of lineSize * 0.5f

		// The indices come in pairs, each naming the start and end vertex of one edge.
		Array<Vector2> verts = modified.getPolygonVertices();
		ShortArray indices = modified.getPolygonIndices();

		// With no vertices or no indices nothing is drawn and the projection matrices are left as
		// they were.
		if (verts.size <= 0 || indices.size <= 0)
			return;

		shapes.setProjectionMatrix(worldCamera.combined);
		batch.setProjectionMatrix(worldCamera.combined);

		// draw the lines
		for (int i = 0; i < indices.size; i += 2)   {
			// project the origin and final points
			p0.set(verts.get(indices.get(i)), 0);
			p1.set(verts.get(indices.get(i + 1)), 0);
			screenCamera.project(p0);
			screenCamera.project(p1);
			deltap.set(p1).sub(p0);

			float 	xOffset = 0f, yOffset = lineSize * 0.5f;
			// Each edge is treated as axis-aligned. A near-zero x change means vertical; anything
			// else is drawn as horizontal and widened by lineSize / 2 above and below. deltaSize
			// may be negative, and then the pattern runs the other way along the edge.
			if (Math.abs(deltap.x) < 0.0001f) {
				// vertical
				xOffset = lineSize * 0.5f;
				yOffset = 0;
				float deltaSize = deltap.y;

				// 0, 0
				vertices[0] = p0.x - xOffset;
				vertices[1] = p0.y - yOffset;
				vertices[3] = 0;
				vertices[4] = stateTime;
				// 0, 1
				vertices[5] = p0.x - xOffset;
				vertices[6] = p1.y + yOffset;
				vertices[8] = 0;
				vertices[9] = deltaSize / dp16 + stateTime;
				// 1, 1
				vertices[10] = p1.x + xOffset;
				vertices[11] = p1.y + yOffset;
				vertices[13] = 0.5f;
				vertices[14] = deltaSize / dp16 + stateTime;
				// 1, 0
				vertices[15] = p1.x + xOffset;
				vertices[16] = p0.y - yOffset;
				vertices[18] = 0.5f;
				vertices[19] = stateTime;
			} else {
				// horizontal
				float deltaSize = deltap.x;

				// 0, 0
				vertices[0] = p0.x - xOffset;
				vertices[1] = p0.y - yOffset;
				vertices[3] = stateTime;
				vertices[4] = 0;
				vertices[9] = 0.5f;
				vertices[14] = 0.5f;
				// 0, 1
				vertices[5] = p0.x - xOffset;
				vertices[6] = p1.y + yOffset;
				vertices[8] = stateTime;
				// 1, 1
				vertices[10] = p1.x + xOffset;
				vertices[11] = p1.y + yOffset;
				vertices[13] = vertices[18] = deltaSize / dp16 + stateTime;
				// 1, 0
				vertices[15] = p1.x + xOffset;
				vertices[16] = p0.y - yOffset;
				vertices[19] = 0;
			}

			// Each edge is drawn in its own begin and end pair, so every segment is flushed
			// separately.
			batch.begin();
			batch.draw(checked, vertices, 0, 20);
			batch.end();
		}
	}



	/**
	 * Each calendar's fields are read in its own time zone.
	 */
	public static boolean isSameDay (Calendar cal1, Calendar cal2) {
		return 	cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}


	public static String getDayOfMonthSuffix (int day) {
		// 11 to 13 are checked first because 11 % 10 == 1 would otherwise give "11st". Example: 22
		// gives "22nd" and 12 gives "12th".
		if (day >= 11 && day <= 13)
			return day + "th";
		switch (day % 10) {
		case 1:
			return day + "st";
		case 2:
			return day + "nd";
		case 3:
			return day + "rd";
		case 4:
		default:
			return day + "th";
		}
	}



	public static String smartDate (Calendar timestamp, Calendar now) {
		if (Util.isSameDay(timestamp, now)) {
			return "Today";
		} else if (	timestamp.get(Calendar.ERA) == now.get(Calendar.ERA) &&
					timestamp.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
					timestamp.get(Calendar.DAY_OF_YEAR) >= now.get(Calendar.DAY_OF_YEAR) - 5) {
			// Example with now on day 100: day 99 gives "Yesterday", day 97 gives the weekday
			// name, and day 94 gets the month and day form. A date in the same year but later than
			// now also passes this test. The labels "Today" and "Yesterday" are fixed English
			// text, not taken from the resource bundle.
			if (Math.abs(now.get(Calendar.DAY_OF_YEAR) - timestamp.get(Calendar.DAY_OF_YEAR)) <= 1)
				return "Yesterday";
			return timestamp.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
		} else {
			// Builds the month's short name and the day number, such as a short month followed by
			// "3rd".
			return 				 	timestamp.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
									+ " "
									+ Util.getDayOfMonthSuffix(timestamp.get(Calendar.DAY_OF_MONTH));
		}
	}


	/**
	 * Example: num 10 and multiplier 4 give 10 + 4 - 2 = 12.
	 */
	public static int nextMultipleOf (int num, int multiplier) {
		return num + multiplier - (num % multiplier);
	}

	public static Pixmap loadImageFromDrive (long length, FileDescriptor descriptor) {
		// A zero length is logged and returns null without reading.
		if (length == 0) {
			Gdx.app.log("loadImageFromDrive", "用户刚刚尝试打开一个文件夹");
			return null;
		}
		FileInputStream stream = new FileInputStream(descriptor);
		int size = (int) length;
		byte[] buffer = new byte[size];
		try {
			// Rewinding the channel makes the read start at the beginning, wherever the descriptor
			// was left before.
			stream.getChannel().position(0);
			// readFully throws an IOException when fewer than size bytes can be read. length is
			// cast to int, so it must fit in an int.
			new DataInputStream(stream).readFully(buffer, 0, size);
			// The Pixmap constructor throws GdxRuntimeException for bytes it cannot decode. Both
			// failure kinds show the user an error, log the message and return null, and the
			// finally block closes the stream on every path.
			return new Pixmap(buffer, 0, size);
		} catch (IOException badFile) {
			error("Failed to load image.");
			Gdx.app.error("Couldn't load drive image", "Exception says \"" + badFile.getMessage() + "\".");
			return null;
		} catch (GdxRuntimeException badFile) {
			error("Failed to load image.");
			Gdx.app.error("Couldn't load drive image", "Exception says \"" + badFile.getMessage() + "\".");
			return null;
		} finally {
			StreamUtils.closeQuietly(stream);
		}
	}



	/** Loads the frame definitions of an anim file. Returns null if the file can't be parsed. */
	public static AnimDefinition loadAnimationDefinition (String metadataName, char[] file) {
		try {
			XmlReader xmlReader = new XmlReader();
			XmlReader.Element animation = xmlReader.parse(file, 0, file.length);


			// Check for newer file versions
			String[] versions = animation.getAttribute("version", "1.0").split("\\.");
			// The version attribute defaults to "1.0" and needs at least two dotted parts, or the
			// parse throws and the method returns null. A major version below 1 gives a definition
			// with only its name set.
			int majorVersion = Integer.parseInt(versions[0]), minorVersion = Integer.parseInt(versions[1]);
			AnimDefinition result = new AnimDefinition();
			result.name = metadataName;

			if (majorVersion >= 1) {
				XmlReader.Element info = animation.getChildByName("Info");

				result.frameWidth = Integer.parseInt(info.getAttribute("帧宽"));
				result.frameHeight = Integer.parseInt(info.getAttribute("帧高"));
				result.sheetWidth = Integer.parseInt(info.getAttribute("sheetWidth"));
				result.sheetHeight = Integer.parseInt(info.getAttribute("sheetHeight"));
				// layerCount is read only for version 1.5 or later, or any 2.x; for example "1.4"
				// skips it and "2.0" reads it with a default of 1.
				if (majorVersion >= 2 || minorVersion >= 5)
					result.layerCount = Integer.parseInt(info.getAttribute("layerCount", "1"));
			}

			if (majorVersion >= 1) {
				XmlReader.Element framesElement = animation.getChildByName("帧");

				// The loop trusts the length attribute, so a file with fewer frame children than
				// length throws and returns null.
				result.frameCount = framesElement.getIntAttribute("length");
				Array<XmlReader.Element> frames = framesElement.getChildrenByName("帧");

				result.frames = new Array<AnimDefinition.FrameStructure>(result.frameCount);

				for (int i = 0; i < result.frameCount; i++) {
				    XmlReader.Element frame = frames.get(i);
					AnimDefinition.FrameStructure currentFrame = new AnimDefinition.FrameStructure();

					// A frame without a duration gets 0, a frame without visible is shown, and a
					// frame without a Region child fails the whole load.
					currentFrame.duration = frame.getIntAttribute("duration", 0);
					currentFrame.visible = frame.getBoolean("visible", true);

					XmlReader.Element region = frame.getChildByName("Region");
					currentFrame.x = region.getIntAttribute("x");
					currentFrame.y = region.getIntAttribute("y");
					currentFrame.w = region.getIntAttribute("width");
					currentFrame.h = region.getIntAttribute("height");

					result.frames.add(currentFrame);
				}
			}

			return result;
		} catch (Exception e) {
			Gdx.app.error("loadAnimation", e.toString());
			e.printStackTrace();
			return null;
		}
	}


	/** Retrieves the text after the last dot of the filename.
	  * @return an empty string if there's no extension found */
	public static String getExtension (String filename) {
		// Example: "a.tar.gz" gives "gz", and ".hidden" gives "hidden".
		int last = filename.lastIndexOf('.');
		if (last == -1) {
			return "";
		} else {
			return filename.substring(last + 1);
		}
	}

	/**
	 * Example: "a.tar.gz" gives "a.tar"; a name with no dot is returned unchanged.
	 */
	public static String removeExtension (String filename) {
		int last = filename.lastIndexOf('.');
		if (last == -1) {
			return filename;
		} else {
			return filename.substring(0, last);
		}
	}

	/** Shows an error dialog to the user. */
	public static void error (String cause) {
		Gdx.app.log("Showing error message to user", cause);
		// The dialog has a single button. Pressing it and cancelling both just set done on the
		// dialog.
		MultiAnswerDialog about = new MultiAnswerDialog("错误", cause, true, new MultiAnswerDialog.MultiAnswerCallback() {
			@Override
			public void trigger (int buttonIndex, MultiAnswerDialog dialog) { dialog.done = true; }
			@Override
			public void cancel (MultiAnswerDialog dialog) { dialog.done = true; }
		}, "好");
		// Index 0 of the panel list is where the dialog goes. This touches app state directly, so
		// other threads use errorThread instead.
		Pixly.get().panels.insert(0, about);
	}

	/** Run from separate thread. Displays an error message and does not stop the thread execution. */
	public static void errorThread (final String cause) {
		// Posting defers the dialog to the render thread, and the calling thread carries on at
		// once.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() { Util.error(cause); }
		});
	}


	/**
	 * Subtraction form of Euclid's algorithm; both arguments must be positive. Example: (12, 18)
	 * becomes (12, 6), then (6, 6), and returns 6.
	 */
	public static int gcd(int m, int n) {
	    while (m != n) {
	        if (m > n)
	            m -= n;
	        else
	            n -= m;
	    }
	    return m;
	}



	/** @param t between 0 and 1
	  * @return the second order y value for the given t value, 0 at t = 0 and the given strength at t = 1. */
	public static float holdInterpolate (float t, float strength) {
		// Equals strength * t * (2 - t). Its slope is 2 * strength * (1 - t), so the curve rises
		// fast and flattens at t = 1. Example: t 0.5 with strength 10 gives 7.5.
		return -strength * t * t + 2 * strength * t;
	}



	/** Compute the next highest power of 2 of 32-bit v. */
	public static int nextPOT (int v) {
	    // Decrementing first keeps an exact power unchanged. Example: 100 becomes 99, the shifts
	    // spread its top bit down to 127, and incrementing gives 128; 64 stays 64, and 0 returns
	    // 0.
	    v--;
	    v |= v >> 1;
	    v |= v >> 2;
	    v |= v >> 4;
	    v |= v >> 8;
	    v |= v >> 16;
	    v++;
	    return v;
	}


	/** Compute the next highest power of 2 of 64-bit v. */
	public static long nextPOT (long v) {
	    // Same bit-spreading as the int version, with an extra 32-bit shift so all 64 bits are
	    // filled below the top set bit.
	    v--;
	    v |= v >> 1;
	    v |= v >> 2;
	    v |= v >> 4;
	    v |= v >> 8;
	    v |= v >> 16;
	    v |= v >> 32;
	    v++;
	    return v;
	}
}
