/*
 * A scrollable grid of color swatches with selected indices highlighted. Layout uses logical units
 * of a 10-unit square plus a 2-unit gap per cell, scaled so that columns cells fill the rect
 * width. Rows run down from the top of the rect, are shifted by the ScrollBar amount and are
 * clipped by a scissor computed in recalcSize. Touches go to the ScrollBar before the base Widget
 * handling. getIndex maps a point back to a cell index.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

public class ColorsTable extends Widget {

	/**
	 * Sizes here are in logical units and are multiplied by scale to give pixels.
	 */
	float logicalSquare = 10, logicalUnit;
	float logicalSize, logicalOffset = 2;
	int columns = 16;
	public IntArray selected = new IntArray(5);
	private final Pixly pixly;
	float scale;
	Rectangle scissor = new Rectangle();
	private Array<Color> colors;
	private ScrollBar scrollBar;

	public ColorsTable(Pixly pixly) {
		super(new Rectangle(), new Rectangle());
		this.pixly = pixly;
		colors = new Array<Color>();
	}

	public void setColors(Array<Color> colors) {
		this.colors = colors;
		recalcSize();
	}
	
	public void updateScroll () {
		// The row count rounds up: 33 colors over 16 columns make 3 rows, each 12 logical units
		// times scale high.
		float h = ((colors.size + columns - 1) / columns) * logicalUnit * scale;
        scrollBar.setSizes(scrollBar.area.height, h);
	}
	
	@Override
	public void recalcSize () {
		logicalUnit = logicalOffset + logicalSquare;
		logicalSize = columns * logicalUnit;
		super.recalcSize();
		// For example, a 384-pixel-wide rect gives logicalSize 192 and scale 2, so each cell is 24
		// pixels with a 20-pixel square.
		scale = rect.width/ logicalSize;
		// The first call creates the bar over rect; later calls point it at the current rect and
		// refresh the content height.
		if(scrollBar != null) {
			scrollBar.area = this.rect;
			updateScroll();
		}
		else {
			scrollBar = new ScrollBar(rect);
		}
		// The scissor must be recomputed here whenever rect changes, because draw reuses it.
		ScissorStack.calculateScissors(pixly.uicam, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), pixly.batch.getTransformMatrix(), rect, scissor);
	}
	
	@Override
	public void draw(SpriteBatch batch, ShapeRenderer shapes) {
		super.draw(batch, shapes);
		scrollBar.update();
		ScissorStack.pushScissors(scissor);
		batch.begin();
        for(int i = 0; i < colors.size; i++) {
        	float x = i % columns;
        	float y = i / columns * logicalUnit * scale;
        	float w =  Math.round(logicalSquare * scale);
        	float h = Math.round(logicalSquare * scale);
        	// Flips the layout so that row 0 sits at the top of rect, and rounds to whole pixels.
        	y = Math.round(rect.y - y + rect.height - h);
        	x = Math.round(rect.x + x * logicalUnit * scale);
        	// A selected cell first gets a highlight one gap larger, shifted half a gap left and
        	// up. The normal square coordinates are then recomputed for the swatch drawn on top.
        	if(selected.contains(i)) {
        		batch.setColor(Util.selectedButtonColor);
        		x = i % columns;
        		y = i / columns * logicalUnit;
        		y = (y - logicalOffset * 0.5f) * scale ;
        		y = Math.round(rect.y - y + rect.height - h);
            	x = Math.round(rect.x + (x * logicalUnit - logicalOffset * 0.5f) * scale);
        		Pixly.drawComplex24Inside(batch, x, scrollBar.scrolled + y, (logicalSquare + logicalOffset * 1f) * scale, (logicalSquare + logicalOffset * 1f) * scale);
        		x = i % columns;
        		y = i / columns * logicalUnit * scale;
            	w =  Math.round(logicalSquare * scale);
            	h = Math.round(logicalSquare * scale);
            	y = Math.round(rect.y - y + rect.height - h);
            	x = Math.round(rect.x + x * logicalUnit * scale);
        	}
        	// Each swatch is tinted with its color, then drawn with a white border and shade on
        	// top.
        	batch.setColor(colors.get(i));
            Pixly.drawComplex24Inside(batch, x, scrollBar.scrolled + y, w, h );
            batch.setColor(Color.WHITE);
            Pixly.drawComplex24Border(batch, x, scrollBar.scrolled + y, w, h);
            Pixly.drawComplex24Shade(batch, x, y + scrollBar.scrolled, w);
        }
        batch.end();
        ScissorStack.popScissors();
        scrollBar.draw(shapes, batch);
	}
	
	public int getIndex(int x, float y) {
		
		float x2 = x - rect.x;
		float y2 = y - rect.y - scrollBar.scrolled;
		
		float fxi = x2 / rect.width;
		// The column is the fraction of the width times 16; for example, a point halfway across
		// gives column 8.
		int xi = (int)(fxi * 16);
		float fyi = y2 / rect.height;
		// For example, fyi 1 gives 15.75 - 16 = -0.25, which truncates to row 0, and fyi 0 gives
		// row 15.
		int yi =  (int) (15.75f - fyi * 16);
		int index = yi * 16 + xi;
		return index;
	}
	
	@Override
	public boolean touchUp(int x, int y, int id, int button) {
		// The scroll bar gets each touch first, and the base widget sees only the ones the bar
		// does not consume.
		if(scrollBar.touchUp(x, y, id, button)) return true;
		return super.touchUp(x, y, id, button);
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		if(scrollBar.touchDragged(x, y, pointer)) return true;
		return super.touchDragged(x, y, pointer);
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		if(scrollBar.touchDown(x, y, pointer, button)) return true;
		return super.touchDown(x, y, pointer, button);
	}
	
}
