/*
 * Shows a short text message as a timed panel. show() lays the text out in the dialog font,
 * wrapped at wMax, and sizes the panel to the text plus 16dp of padding. It places the panel 40dp
 * above the bottom edge and records when it should end. draw() keeps asking for renders until that
 * moment passes, then sets done and stops drawing.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Align;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

import java.util.concurrent.TimeUnit;

public class BasicToast extends Panel {

	String text;
	float time;
	private final GlyphLayout glyphs;
	Pixly pixly;

	public static final float wMax = Gdx.graphics.getWidth()-Util.dp48;
	private long endTime;

	public BasicToast(Pixly pixly) {
		this.pixly = pixly;
		this.glyphs = new GlyphLayout();
		// Starts hidden; nothing is drawn until show() clears done.
		done = true;
	}
	
	public void show(String text, float time) {
		this.time = time;
		this.text = text;
		done = false;
		
		glyphs.setText(FontUtil.dialogFont, text, FontUtil.dialogFont.getColor(), wMax, Align.left, true);
		
		float pw = glyphs.width+Util.dp16;
		float ph = glyphs.height+Util.dp16;
		
		calcSize(pw, ph);
		
		rect.y = Util.dp40;

		// For example, a time of 2.5 gives an end time 2500 ms after now.
		endTime = System.currentTimeMillis() + Math.round(time*1000);
		pixly.askRenderingAfter(Math.round(time*1000), TimeUnit.MILLISECONDS);
	}
	
	@Override
	public void draw(SpriteBatch batch, ShapeRenderer shapes) {
		if(done) return;
		// Each frame requests a later render, so draw runs again and can notice that the time has
		// run out with no other input.
		pixly.askRenderingAfter(Math.round(time*1000), TimeUnit.MILLISECONDS);
		if(endTime <= System.currentTimeMillis()) {
			done = true;
			return;
		}
		super.draw(batch,shapes);
		batch.begin();
		// The dialog font draws from the top of the text, so the y value adds the text height on
		// top of the 8dp inset.
		FontUtil.dialogFont.draw(batch, glyphs, rect.x + Util.dp8, rect.y +Util.dp8+ glyphs.height);
		batch.end();
	}

}
