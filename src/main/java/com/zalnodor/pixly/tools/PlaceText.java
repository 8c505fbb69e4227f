/*
 * Places a line of text on the canvas with a bitmap font. While the pointer is down, press and
 * drag only move the text position, and drawCanvas shows a preview: the current frame's layers up
 * to the current one, then the text clipped to the image, then the layers above it. release
 * renders the text once into the tool buffer through the back camera, reads the back buffer and
 * plots the result onto the canvas at the current opacity. Text scale follows the brush size, in
 * the preview and in the brush-resize display alike.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.zalnodor.pixly.ColorUtil;
import com.zalnodor.pixly.Frame;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public class PlaceText extends Tool {
	public String currentText = "文本";
	public FontMode font = FontMode.小号;
	boolean pressing = false;
	Color multiplier = new Color();
	Color usingColor = new Color();
	Vector3 projection = new Vector3();
	Rectangle scissor = new Rectangle();
	Rectangle imageRect = new Rectangle();
	Pixly pixly;
	OptionsWorkspace optionsWorkspace;
	
	public enum FontMode {
		/**
		 * Each font is built from the PNG in the running Pixly's asset manager, again when a new
		 * Pixly in the same process (an activity started anew) has loaded its own. The false builds
		 * it unflipped for the y-up cameras it draws with. Each constant's BitmapFont is shared, so
		 * color and scale are set again before every draw.
		 */
		小号("小号", "pixlyfont"), 正常("正常", "pixlysmall"), 中号("中号", "pixlynarrow");
		
		private String label, fontName;
		
		private BitmapFont bitmapFont;
		
		/**
		 * Rebuilds only when no font exists yet or the loaded texture is a different object, so
		 * repeated calls reuse one BitmapFont.
		 */
		public BitmapFont get () {
			Texture texture = Pixly.get().assetManager.get("data/munro/basic/" + fontName + ".png", Texture.class);
			if (bitmapFont == null || bitmapFont.getRegion().getTexture() != texture)
				bitmapFont = new BitmapFont(Gdx.files.internal("data/munro/basic/" + fontName + ".fnt"), new TextureRegion(texture), false);
			return bitmapFont;
		}
		
		FontMode (String label, String fontName) {
			this.label = label;
			this.fontName = fontName;
		}
		
		@Override
		public String toString () {
			return label;
		}
	}
	
	public PlaceText (Pixly pixly) {
		this.pixly = pixly;
		icon = this.pixly.atlases.get("Toolbar").get("placetext");
		optionsWorkspace = new OptionsWorkspace(pixly, icon, getName());
		optionsWorkspace.registerEnum(this, "字体", "font");
	}
	
	@Override
	public void press (float x, float y, int button) {
		pressing = true;
		// Used as the clip area for the preview text in drawCanvas.
		imageRect.set(0, 0, pixly.imageWidth, pixly.imageHeight);
		switch (button) {
		case 2:
			usingColor = pixly.secondaryColor;
			break;
		case 1:
			usingColor = pixly.primaryColor;
		}
		// Truncated to whole pixels, so the preview and the final render use the same position.
		projection.x = (int)x;
		projection.y = (int)y;
		// Switched back on by release or abort.
		pixly.setDrawingCanvas(false);
	}
	
	@Override
	public void drag (float x, float y) {
		projection.x = (int)x;
		projection.y = (int)y;
	}
	
	@Override
	public void release (float x, float y) {
		pixly.setDrawingCanvas(true);
		pressing = false;
		pixly.toolBuffer.begin();
		// Alpha 0 leaves everything but the glyphs transparent, with RGB already matching the text
		// color.
		Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0f);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		Pixly.prepareBrush();
		BitmapFont font = this.font.get();
		font.setColor(usingColor);
		// Scale is the brush size over 4, at least 1, then rounded: brush 10 gives 2.5, which
		// rounds to 3, and brush 1 gives 1.
		font.getData().setScale(Math.round(Math.max(pixly.currentBrushSize, 4f) / 4f));
		pixly.batch.setProjectionMatrix(pixly.backCamera.combined);
		// -1 keeps the batch from setting its own blend function, so the GL blend state already
		// active is used.
		pixly.batch.setBlendFunction(-1, -1);
		pixly.batch.begin();
		font.draw(pixly.batch, currentText, projection.x, projection.y);
		pixly.batch.end();
		pixly.toolBuffer.end();
		pixly.read(pixly.getBackBuffer());
		Pixly.prepareBrush();
		pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));
	}
	
	@Override
	public void abort () {
		pixly.setDrawingCanvas(true);
		pressing = false;
	}
	
	@Override
	public void drawCanvas (SpriteBatch batch, ShapeRenderer renderer) {
		if (pressing) {
			// If layer 0 is hidden and transparency is off, the preview is backed by a rectangle
			// in the secondary color.
			if (!pixly.frames.get(pixly.currentFrame * pixly.layerCount).visible && !pixly.getTransparency()) {
				renderer.setProjectionMatrix(batch.getProjectionMatrix());
				renderer.begin(ShapeRenderer.ShapeType.Filled);
				renderer.setColor(pixly.secondaryColor);
				renderer.rect(0, 0, pixly.imageWidth, pixly.imageHeight);
				renderer.end();
			}
			batch.begin();
			// Frames are stored frame-major at index currentFrame*layerCount+layer; this pass
			// draws layers 0 through the current one under the text.
			for (int lyr = 0; lyr <= pixly.currentLayer; lyr++) {
				Frame frame = pixly.frames.get(pixly.currentFrame * pixly.layerCount + lyr);
				if (frame.visible) {
					TextureRegion tex = frame.texture;
					// Flipped for drawing and flipped back right after, since the region belongs
					// to the frame and must stay as it was.
					tex.flip(false, true);
					batch.draw(tex, 0, 0, pixly.imageWidth, pixly.imageHeight);
					tex.flip(false, true);
				}
			}
			batch.end();
			// Projects imageRect through the canvas camera to a screen scissor, so preview text
			// outside the image is clipped.
			ScissorStack.calculateScissors(pixly.camera, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), pixly.batch.getTransformMatrix(), imageRect, scissor);
			ScissorStack.pushScissors(scissor);
			BitmapFont font = this.font.get();
			font.getData().setScale(Math.round(Math.max(pixly.currentBrushSize, 4f) / 4f));
			font.setColor(usingColor);
			batch.enableBlending();
			batch.begin();
			font.draw(batch, currentText, projection.x, projection.y);
			batch.end();
			ScissorStack.popScissors();
			batch.begin();
			// Layers above the current one are drawn over the text, matching where it will land in
			// the stack.
			for (int lyr = pixly.currentLayer + 1; lyr < pixly.layerCount; lyr++) {
				Frame frame = pixly.frames.get(pixly.currentFrame * pixly.layerCount + lyr);
				if (frame.visible) {
					TextureRegion tex = frame.texture;
					tex.flip(false, true);
					batch.draw(tex, 0, 0, pixly.imageWidth, pixly.imageHeight);
					tex.flip(false, true);
				}
			}
			batch.end();
		}
	}
	
	@Override
	public boolean haveOptionsWorkspace () {
		return true;
	}
	
	@Override
	public Workspace getOptionsWorkspace () {
		return optionsWorkspace;
	}
	
	@Override
	public void drawUI (SpriteBatch batch, ShapeRenderer renderer) {
	}

	@Override
	public void brushResizeShowOff(int x, int y, float hue) {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		// Color channels blend by source alpha, while alpha is added at full weight.
		Gdx.gl20.glBlendFuncSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_ONE, 1);
		Gdx.gl20.glBlendEquationSeparate(GL20.GL_FUNC_ADD, GL20.GL_FUNC_ADD);
		ColorUtil.HSBtoRGB(temporary, hue, 60.0f, 80.0f);
		temporary.a = 0.8f;
		Pixly.get().texture.begin();
		BitmapFont font = this.font.get();
		font.setColor(temporary);
		font.getData().setScale(Math.round(Math.max(pixly.currentBrushSize, 4f) / 4f));
		Pixly.get().batch.setProjectionMatrix(pixly.backCamera.combined);
		Pixly.get().batch.setBlendFunction(-1, -1);
		Pixly.get().batch.begin();
		font.draw(pixly.batch, currentText, x, y);
		Pixly.get().batch.end();
		Pixly.get().texture.end();
	}
	
	@Override
	public boolean changesMade () {
		// Reports a change on every call, even when currentText is empty.
		return true;
	}
	
	@Override
	public String getName () {
		return "放置文本工具";
	}
}
