/*
 * A freehand pencil that stamps the brush at the press point, then joins each later pointer
 * position to the previous one with a Bresenham line. press picks the colour and clears the tool
 * buffer, drag adds segments to that same buffer, and release runs one final drag. pixelsChanged
 * counts the pixels plotted since the press, for changesMade.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;
import com.zalnodor.pixly.Util;

/**
 * <p>工具：画笔</p>
 */
public class Brush extends Tool {
	Pixly pixly;

	Color usingColor;
	Color multiplier = new Color(1, 1, 1, 1);
	boolean drawing = false;
	Vector2 last = new Vector2();
	int pixelsChanged = 0;
	
	public Brush(Pixly pixly){
		this.pixly = pixly;
		
		this.icon = pixly.atlases.get("Toolbar").get("pencil");
	}
	
	@Override
	public void press(float x, float y, int button) {
		drawing = true;
		// On non-desktop devices the button comes from the colour dialog selection, so 0 picks the
		// primary colour and 1 the secondary.
		if (Gdx.app.getType() != Application.ApplicationType.Desktop) button = pixly.colorDialog.selectedColor + 1;
		switch (button) {
			case 1:{
				usingColor = pixly.primaryColor;break;
			}
			case 2:{
				usingColor = pixly.secondaryColor;break;
			}
		}
		pixelsChanged = 0;
		
		pixly.toolBuffer.begin();
		Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0);
		Gdx.gl20.glClear(Gdx.gl20.GL_COLOR_BUFFER_BIT);
		
		pixly.prepareBrush();
		
		putPixel((int)x, (int)y);
		
		pixly.toolBuffer.end();
		pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));
		
		last.x=x;last.y=y;
	}
	
	public void putPixel(int x, int y) {
		pixelsChanged += pixly.drawBrush(x, y, usingColor);
	}

	@Override
	public void drag(float x,float y) {
		// Only a move into a new integer cell draws, so sub-pixel motion plots nothing.
		if ((int)last.x != (int)x || (int)last.y != (int)y){
			IntArray line = PlottingUtil.bresenham((int)last.x, (int)last.y, (int)x, (int)y); 
			
			pixly.toolBuffer.begin();
			pixly.prepareBrush();
			pixly.continuousBrushStart();
			// Starts at index 2, skipping the line's first x,y pair, the segment start already
			// covered by the previous press or drag.
			for (int i = 2; i<line.size; i+=2){
				final int xx = line.get(i);
				final int yy = line.get(i+1);
				pixelsChanged += pixly.continuousBrushDraw(xx, yy, usingColor);
			}
			pixly.continuousBrushEnd();
			pixly.toolBuffer.end();
			pixly.read(pixly.getBackBuffer());
			pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));
		}
		
		last.x=x;last.y=y;
	}

	@Override
	public void release(float x, float y) {
		drag(x, y);
		drawing = false;
	}

	@Override
	public void abort() {
		drawing = false;
	}

	@Override
	public boolean changesMade() {
		return pixelsChanged > 0;
	}

	@Override
	public String getName() {
		return Util.getString("Brush.Name"); //$NON-NLS-1$
	}
	
}
