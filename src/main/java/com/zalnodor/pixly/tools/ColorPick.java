/*
 * Samples a pixel of the image under the touch point and, on release, makes it the primary or
 * secondary colour. press records the colour being replaced, and press, drag and release each call
 * getPixel, which reads the back buffer and fills the shared PickResult with a colour and its hex
 * label. While pressing is set, drawUI shows a two-half swatch of the previous and the picked
 * colour, with the label, beside the touch point. After release the colour is added to the recent
 * colours, and the toolbar may switch back to previousItem.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.MenuItem;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public class ColorPick extends Tool {

	public static enum SampleMode {
		Current("Current Layer"),
		CurrentBelow("Current Layer & Below"),
		CurrentAbove("Current Layer & Above"),
		AllSep("所有图层 (分开)"),
		AllMix("所有图层 (混合)");
		String v;

		SampleMode(String v) {
			this.v = v;
		}

		@Override
		public String toString() {
			return v;
		}
	}

	/**
	 * previous is the colour being replaced and the fallback for empty or out-of-image samples;
	 * picking holds the latest sample.
	 */
	Color previous = new Color(), picking = new Color();
	String previousName, pickingName;
	public MenuItem previousItem, myItem;
	/**
	 * Button kind from press: 1 targets the primary colour and 2 the secondary; release reads it
	 * again to decide which one to set.
	 */
	int type;
	public SampleMode mode = SampleMode.AllSep;
	public boolean pickAlpha = false;
	boolean pressing = false;
	Vector2 pos = new Vector2();
	OptionsWorkspace optionsWorkspace;

	Color tmpColor = new Color();
	Pixly pixly;
	Texture circle;
	public TextureRegion pickingRegion, previousRegion;
	/**
	 * One instance is reused by every getPixel call, so a caller must copy color and name before
	 * the next call, as press, drag and release do.
	 */
	private static PickResult pickResult = new PickResult();

	public ColorPick(Pixly pixly) {
		this.pixly = pixly;
		circle = pixly.assetManager.get("data/circle16.png", Texture.class);
		// The 16-pixel circle texture is split into its top and bottom halves, which drawUI stacks
		// for the picked and the previous colour.
		pickingRegion = new TextureRegion(circle, 0, 0, 16, 8);
		previousRegion = new TextureRegion(circle, 0, 8, 16, 8);
		icon = pixly.atlases.get("Toolbar").get("color_picker");
		optionsWorkspace = new OptionsWorkspace(pixly, icon, getName());
		optionsWorkspace.registerEnum(this, "Sample Mode", "mode");
		optionsWorkspace.registerBoolean(this, "选择 Alpha", "pickAlpha");
	}

	@Override
	public void press(float x, float y, int type) {
		this.type = type;
		switch (type) {
			case 1:
				previous.set(pixly.primaryColor);
				break;
			case 2:
				previous.set(pixly.secondaryColor);
				break;
		}

		String str = Integer.toHexString(Color.rgba8888(previous));
		while (str.length() < 6) {
			str = "0" + str;
		}
		previousName = "#" + str;
		pickingName = "#------";
		if (pickAlpha) pickingName += "--";

		// Sampling right away makes the swatch and label valid on the first drawUI after the
		// press.
		PickResult result = getPixel((int) x, (int) y, pixly, pickAlpha, previous);
		picking.set(result.color);
		pickingName = result.name;

		pos.set(x, y);

		pressing = true;
	}

	@Override
	public void drag(float x, float y) {
		PickResult result = getPixel((int) x, (int) y, pixly, pickAlpha, previous);
		picking.set(result.color);
		pickingName = result.name;
		pos.set(x, y);
	}

	@Override
	public void release(float x, float y) {
		PickResult result = getPixel((int) x, (int) y, pixly, pickAlpha, previous);
		picking.set(result.color);
		pickingName = result.name;
		pressing = false;

		switch (type) {
			case 1:
				// The picked colour keeps its alpha only when pickAlpha is on; otherwise it is opaque.
				pixly.setPrimaryColor(picking.r, picking.g, picking.b, picking.a);
				break;
			case 2:
				pixly.setSecondaryColor(picking.r, picking.g, picking.b, picking.a);
				break;
		}

		// This runs for any type, even when neither colour was set; after it, if another toolbar
		// item was active before this tool, that item is triggered again.
		pixly.addRecentColor(picking);
		if (previousItem != null && previousItem != myItem) {
			pixly.toolbar.triggerItem(previousItem);
		}
	}

	@Override
	public void abort() {
		pressing = false;
	}

	/**
	 * Coordinates outside the image, and pixels whose alpha is below 0.0001, yield the previous
	 * colour and a dash label of 6 dashes, or 8 with pickAlpha.
	 */
	public static PickResult getPixel(int x, int y, Pixly pixly, boolean pickAlpha, Color previous) {
		// flip y to the back buffer's row order
		y = pixly.imageHeight - 1 - y;
		if (x < pixly.imageWidth && y < pixly.imageHeight && x >= 0 && y >= 0) {
			pickResult.color.set(pixly.getBackBuffer().getPixel(x, y));

			if (Math.abs(pickResult.color.a) < 0.0001f) {
				pickResult.color.set(previous);
				pickResult.name = "#------";
				if (pickAlpha) pickResult.name += "--";
			} else {
				if (!pickAlpha) {
					pickResult.color.a = 1f;
				}
				// Example: opaque blue gives rgb888 0xff, so the string "ff" is padded to "0000ff"
				// and the label is "#0000ff"; with pickAlpha the rgba8888 value is padded to 8
				// digits instead.
				String str = Integer.toHexString(pickAlpha ? Color.rgba8888(pickResult.color) : Color.rgb888(pickResult.color));
				int digits = pickAlpha ? 8 : 6;
				while (str.length() < digits) {
					str = "0" + str;
				}
				str = "#" + str;
				pickResult.name = str;
			}

			return pickResult;
		} else {
			pickResult.color.set(previous);
			pickResult.name = "#------";
			if (pickAlpha) pickResult.name += "--";
			return pickResult;
		}
	}

	static public class PickResult {
		public String name;
		public Color color = new Color();
	}

	Vector3 projection = new Vector3();

	@Override
	public void drawUI(SpriteBatch spriteBatch, ShapeRenderer shapeRenderer) {
		if (pressing) {
			// Each half of the swatch is w wide and h tall, so the two stacked halves form a w by
			// w square centred horizontally on the projected point.
			float w = Util.deviceType == 2 ? Util.dp64 : Util.dp48;
			float h = w * 0.5f;
			// Projects the top middle of the sampled pixel to screen space.
			pixly.camera.project(projection.set(pos.x + 0.5f, pos.y + 1f, 0));
			FontUtil.munroNarrow48pt.getData().setScale(Math.round((Util.deviceType == 2 ? 8f : 6f) * Util.density));
			FontUtil.tmpGlyphs.setText(FontUtil.munroNarrow48pt, pickingName);
			// The swatch goes dp48 plus dp8 above the point unless the square would pass the top
			// of the screen, then below it; the next check shifts it left by the gap, its width
			// and the text width if the label would reach the right edge.
			float iy = projection.y + Util.dp48 + Util.dp8 + w > Gdx.graphics.getHeight() ? projection.y - Util.dp48 - Util.dp8 - h : projection.y + Util.dp48 + Util.dp8;
			if (projection.x + h + Util.dp8 + FontUtil.tmpGlyphs.width >= Gdx.graphics.getWidth()) {
				projection.x -= Util.dp8 + w + FontUtil.tmpGlyphs.width;
			}
			spriteBatch.begin();
			spriteBatch.setColor(previous);
			spriteBatch.draw(previousRegion, projection.x - h, iy, w, h);
			spriteBatch.setColor(picking);
			spriteBatch.draw(pickingRegion, projection.x - h, iy + h, w, h);
			spriteBatch.setColor(Color.WHITE);
			BitmapFont font = FontUtil.munroNarrow48pt;
			FontUtil.drawStrokedText(spriteBatch, font, projection.x + h + Util.dp8, iy + h + (FontUtil.munroNarrow48pt.getCapHeight() - (FontUtil.munroNarrow48pt.getAscent() - FontUtil.munroNarrow48pt.getDescent())) * .5f + (FontUtil.munroNarrow48pt.getAscent() - FontUtil.munroNarrow48pt.getDescent()), Util.duoLine, Color.BLACK, Color.WHITE, pickingName);
			// Puts the shared static font back to scale 1, since the scale set above was meant for
			// this label only.
			FontUtil.munroNarrow48pt.getData().setScale(1f);
			spriteBatch.end();
		}
	}

	@Override
	public Workspace getOptionsWorkspace() {
		return optionsWorkspace;
	}

	@Override
	public boolean haveOptionsWorkspace() {
		return true;
	}

	@Override
	public void brushResizeShowOff(int x, int y, float brushDim) {
	}

	@Override
	public boolean changesMade() {
		// Picking never edits the image.
		return false;
	}

	@Override
	public String getName() {
		return "取色器";
	}
}
