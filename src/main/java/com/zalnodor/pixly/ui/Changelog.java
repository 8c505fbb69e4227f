/*
 * A modal panel that shows a long wrapped text inside a framed, scrollable area. recalcSize
 * measures the text and sets the ScrollBar's area and content height, the text origin and the
 * clipping rectangle. draw tints the whole screen, frames the area and draws the text clipped to
 * it and shifted by the scroll amount. It then draws the bar. Touches go to the ScrollBar, and a
 * release the bar does not claim closes the panel.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.Align;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

public class Changelog extends Panel {
	
	String text;
	/**
	 * x and y hold the text's top-left start; z holds the wrap width.
	 */
	Vector3 text4;
	Rectangle scissor;
	ScrollBar scrollBar;
	Pixly pixly;
	
	public Changelog (Pixly pixly, String text) {
		super(false);
		this.text = text;
		this.pixly = pixly;
		modal = true;
		scrollBar = add(new ScrollBar(new Rectangle()), Widget.MIDDLE_PRIORITY);
		scrollBar.showingBar = true;
		scissor = new Rectangle();
		text4 = new Vector3();
		recalcSize();
	}
	
	public void recalcSize() {
        // Measures with the same wrap width as text4.z, the screen width minus 48dp on each side,
        // so the height matches what draw renders.
        FontUtil.tmpGlyphs.setText(FontUtil.dialogFont, text, FontUtil.dialogFont.getColor(), Gdx.graphics.getWidth() - Util.dp48*2, Align.left, true);
        float h = FontUtil.tmpGlyphs.height;
        scrollBar.area.set(Util.dp32, Util.dp24, Gdx.graphics.getWidth()-Util.dp4-Util.dp32*2, Gdx.graphics.getHeight()-Util.dp24*2);
        // The content height is the text height plus 32dp of padding.
        scrollBar.setSizes(scrollBar.area.height, h + Util.dp32);
        text4.set(Util.dp48, Gdx.graphics.getHeight()-Util.dp32, Gdx.graphics.getWidth()-Util.dp48*2);
        // The scissor is computed here once, so it must be redone whenever the area or the screen
        // size changes.
        ScissorStack.calculateScissors(pixly.uicam, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), pixly.batch.getTransformMatrix(), scrollBar.area, scissor);
        super.recalcSize();
	}
	
	@Override
	public void draw(SpriteBatch batch, ShapeRenderer shapes) {
		// Draws only while this panel is first in pixly.panels.
		if(pixly.panels.indexOf(this, true) != 0) return;
		scrollBar.update();
		Gdx.gl20.glEnable(GL20.GL_BLEND);
		shapes.begin(ShapeRenderer.ShapeType.Filled);
		shapes.setColor(0.5f, 0.6f, 0.8f, 0.333f);
		shapes.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		shapes.setColor(0.45f, 0.5f, 0.75f, 0.5f);
		shapes.rect(scrollBar.area.x, scrollBar.area.y, scrollBar.area.width, scrollBar.area.height);
		shapes.end();
		shapes.begin(ShapeRenderer.ShapeType.Line);
		shapes.setColor(0.01f, 0.03f, 0.075f, 1f);
		shapes.rect(scrollBar.area.x, scrollBar.area.y, scrollBar.area.width, scrollBar.area.height);
		shapes.end();
		Gdx.gl20.glDisable(GL20.GL_BLEND);
		// Clips the text to the scroll area.
		ScissorStack.pushScissors(scissor);
		batch.begin();
		// Adding scrolled moves the text up as the user scrolls down.
		FontUtil.drawSmallStrokedWrappedText(batch, FontUtil.dialogFont, 
		text4.x, text4.y + scrollBar.scrolled, Util.uniLine * 1.5f, text4.z, Color.BLACK, Color.WHITE, text);
		batch.end();
		ScissorStack.popScissors();
		scrollBar.draw(shapes, batch);
	}
	
	public boolean touchDown(int x, int y, int id, int button) {
		scrollBar.touchDown(x, y, id, button);
		return true;
	}

	public boolean touchDragged(int x, int y, int pointer) {
		scrollBar.touchDragged(x, y, pointer);
		return true;
	}
	
	public boolean touchUp(int x, int y, int id, int button) {
		if(scrollBar.touchUp(x, y, id, button)) return true;
		// A release the scroll bar does not use closes the changelog.
		done = true;
		return modal;
	}
	
}
