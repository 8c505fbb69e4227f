/*
 * Draws a button as a stretched nine-patch taken from shared static texture regions, in a normal
 * or a selected look, with a one-line label centred on it. The label is laid out into glyphs with
 * FontUtil.dialogFont, and its draw position is cached in textPos. setText, setRect and recalcSize
 * refresh that position; draw only adds its offset. The static regions and their region
 * coordinates must be assigned before any draw. toggleIfInside flips selected when a point hits
 * the button.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Util;

public class SimpleButton extends Widget {

	/**
	 * Shared by every button. draw9Patch reads tex48 with tex48RegX/tex48RegY as the origin of its
	 * style grid, and draw9PatchSel reads texSel48 with texSel48RegX/texSel48RegY.
	 */
	public static TextureRegion tex24, tex48, texSel48;
	public static int tex48RegX, tex48RegY, texSel48RegX, texSel48RegY;

	public boolean smallButton = false;
	protected String text = "";
	public boolean selected = false;

	Vector2 textPos;
	public GlyphLayout glyphs;

	public SimpleButton(Rectangle rect) {
		this.rect = rect;
		textPos = new Vector2();
		glyphs = new GlyphLayout();
	}

	public SimpleButton(Rectangle rect, String text) {
		this.rect = rect;
		glyphs = new GlyphLayout();
		textPos = new Vector2();
		setText(text);
	}

	/**
	 * The label is not measured here. glyphs stays empty until recalcSize or setText lays it out,
	 * so no text is drawn before then.
	 */
	public SimpleButton(String text) {
		textPos = new Vector2();
		glyphs = new GlyphLayout();
		this.text = text;
	}

	public SimpleButton() {
		this(new Rectangle());
	}

	@Override
	public void recalcSize() {
		super.recalcSize();

		if (text == null || text.isEmpty()) return;

		glyphs.setText(FontUtil.dialogFont, text);
		// Centres the label. x is the rect centre minus half the text width; y is the rect centre
		// plus half the cap height plus Util.dp4. For example, rect (0, 0, 100, 40), width 30, cap
		// height 10 and dp4 of 4 give (35, 29).
		textPos.set(rect.x + 0.5f * rect.width - glyphs.width * 0.5f,
				    rect.y + 0.5f * rect.height + FontUtil.dialogFont.getCapHeight() * 0.5f + Util.dp4);
	}

	public void setText(String text) {
		// Null becomes the empty string, so glyphs and draw never receive null.
		if (text == null) this.text = "";
		else this.text = text;
		glyphs.setText(FontUtil.dialogFont, this.text);
		textPos.set(rect.x + 0.5f * rect.width - glyphs.width * 0.5f,
				    rect.y + 0.5f * rect.height + FontUtil.dialogFont.getCapHeight() * 0.5f + Util.dp4);
	}

	public void setRect(float x, float y, float width, float height) {
		// Writes the values into the button's own rect and then copies that rect onto itself,
		// which only refreshes textPos.
		setRect(getRect().set(x, y, width, height));
	}

	public void setRect(Rectangle rect) {
		this.rect.set(rect);
		if (text == null) return;
		// The centring uses the width from the last layout, so changing the label must go through
		// setText for the position to follow it.
		textPos.set(rect.x + 0.5f * rect.width - glyphs.width * 0.5f,
				    rect.y + 0.5f * rect.height + FontUtil.dialogFont.getCapHeight() * 0.5f + Util.dp4);
	}

	public void draw(SpriteBatch batch) {
		draw(batch, null, 0, 0);
	}
	@Override public void draw(SpriteBatch batch, ShapeRenderer shaper) {draw(batch, shaper, 0, 0);}

	public static void draw9Patch(SpriteBatch batch, float x, float y, float width, float height) {
		draw9Patch(batch, x, y, width, height, 0);
	}

	public static void draw9Patch(SpriteBatch batch, float x, float y, float width, float height, int style) {
		// style picks a 24-texel cell in a two-column grid: 0 is (0,0), 1 is (24,0), 2 is (0,24)
		// and 3 is (24,24).
		int style_x = style % 2, style_y = style / 2;
		style_x *= 24;
		style_y *= 24;

		// Each cell is cut into 4-texel corners, 4-by-16 edges and a 16-by-16 centre. Corners are
		// drawn Util.dp8 square, edges stretch along one axis and the centre fills the rest, so
		// width and height should be at least Util.dp16. Source rows run top-down, so row offset 0
		// lands on the top edge.
		batch.draw(tex48.getTexture(), x, y + height - Util.dp8, Util.dp8, Util.dp8,
				   tex48RegX + style_x, tex48RegY + style_y, 4, 4, false, false);
		batch.draw(tex48.getTexture(), x + width - Util.dp8, y + height - Util.dp8, Util.dp8, Util.dp8,
				   tex48RegX + style_x + 20, tex48RegY + style_y, 4, 4, false, false);
		batch.draw(tex48.getTexture(), x, y, Util.dp8, Util.dp8,
				   tex48RegX + style_x, tex48RegY + style_y + 20, 4, 4, false, false);
		batch.draw(tex48.getTexture(), x + width - Util.dp8, y, Util.dp8, Util.dp8,
				   tex48RegX + style_x + 20, tex48RegY + style_y + 20, 4, 4, false, false);

		batch.draw(tex48.getTexture(), x, y + Util.dp8, Util.dp8, height - Util.dp16,
				   tex48RegX + style_x, tex48RegY + style_y + 4, 4, 16, false, false);
		batch.draw(tex48.getTexture(), x + width - Util.dp8, y + Util.dp8, Util.dp8, height - Util.dp16,
				   tex48RegX + style_x + 20, tex48RegY + style_y + 4, 4, 16, false, false);
		batch.draw(tex48.getTexture(), x + Util.dp8, y, width - Util.dp16, Util.dp8,
				   tex48RegX + style_x + 4, tex48RegY + style_y + 20, 16, 4, false, false);
		batch.draw(tex48.getTexture(), x + Util.dp8, y + height - Util.dp8, width - Util.dp16, Util.dp8,
				   tex48RegX + style_x + 4, tex48RegY + style_y, 16, 4, false, false);

		batch.draw(tex48.getTexture(), x + Util.dp8, y + Util.dp8, width - Util.dp16, height - Util.dp16,
				   tex48RegX + style_x + 4, tex48RegY + style_y + 4, 16, 16, false, false);

	}

	public static void draw9PatchSel(SpriteBatch batch, float x, float y, float width, float height) {
		// Same cut and layout as style 0 of draw9Patch, taken from texSel48 instead.
		batch.draw(texSel48.getTexture(), x, y + height - Util.dp8, Util.dp8, Util.dp8,
				   texSel48RegX, texSel48RegY, 4, 4, false, false);
		batch.draw(texSel48.getTexture(), x + width - Util.dp8, y + height - Util.dp8, Util.dp8, Util.dp8,
				   texSel48RegX + 20, texSel48RegY, 4, 4, false, false);
		batch.draw(texSel48.getTexture(), x, y, Util.dp8, Util.dp8,
				   texSel48RegX, texSel48RegY + 20, 4, 4, false, false);
		batch.draw(texSel48.getTexture(), x + width - Util.dp8, y, Util.dp8, Util.dp8,
				   texSel48RegX + 20, texSel48RegY + 20, 4, 4, false, false);

		batch.draw(texSel48.getTexture(), x, y + Util.dp8, Util.dp8, height - Util.dp16,
				   texSel48RegX, texSel48RegY + 4, 4, 16, false, false);
		batch.draw(texSel48.getTexture(), x + width - Util.dp8, y + Util.dp8, Util.dp8, height - Util.dp16,
				   texSel48RegX + 20, texSel48RegY + 4, 4, 16, false, false);
		batch.draw(texSel48.getTexture(), x + Util.dp8, y, width - Util.dp16, Util.dp8,
				   texSel48RegX + 4, texSel48RegY + 20, 16, 4, false, false);
		batch.draw(texSel48.getTexture(), x + Util.dp8, y + height - Util.dp8, width - Util.dp16, Util.dp8,
				   texSel48RegX + 4, texSel48RegY, 16, 4, false, false);

		batch.draw(texSel48.getTexture(), x + Util.dp8, y + Util.dp8, width - Util.dp16, height - Util.dp16,
				   texSel48RegX + 4, texSel48RegY + 4, 16, 16, false, false);

	}

	public void draw(SpriteBatch batch, ShapeRenderer shaper, float x, float y) {
		if (!visible) return;

		if (!selected) {
			draw9Patch(batch, rect.x + x, rect.y + y, rect.width, rect.height);
		} else {
			draw9PatchSel(batch, rect.x + x, rect.y + y, rect.width, rect.height);
		}

		// An empty layout, from empty text or a label never measured, skips the font draw.
		if (text == null || glyphs.runs.size == 0) return;

		FontUtil.dialogFont.draw(batch, glyphs, textPos.x + x, textPos.y + y);
	}

	@Override
	public Widget.DrawingType getDrawingType() {return Widget.DrawingType.Sprites;}

	public boolean toggleIfInside(float e_x, float e_y) {
		// Hit test via Widget.inside. The return value tells whether the point hit and so whether
		// selected was flipped.
		if (inside(e_x, e_y)) {
			selected = !selected;
			return true;
		} else return false;
	}

	public Rectangle getRect() {return rect;}
}
