/*
 * Flood-fills the current layer from the released pixel. press only stores the mouse button.
 * release picks the primary or secondary colour and lets PlottingUtil.floodFillMask fill the back
 * buffer and a cleared mask. It then writes the back buffer back, uploads the mask into the tool
 * buffer and plots it onto the layer at the current opacity, optionally through the current
 * pattern.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public class PaintBucket extends Tool {
	//button type
	int type;
	
	//GUI stuff
	public boolean contiguous = true;
	public boolean pattern = false;
	public boolean invert = false;
	
	OptionsWorkspace optionsWorkspace;

	int firstColor;
	
	//rendering stuff
	int usingColor=0;

	int cachedWidth = -1;
	int cachedHeight = -1;
	
	boolean madeChanges = false;
	
	Pixmap mask = null;
	Color multiplier = new Color();
	Vector2 ratio = new Vector2();
	Pixly pixly;
	
	public PaintBucket(Pixly pixly){
		this.pixly = pixly;
		
		icon = this.pixly.atlases.get("Toolbar").get("bucket");
		optionsWorkspace = new OptionsWorkspace(this.pixly, icon, getName());
		optionsWorkspace.registerBoolean(this, "连续", "contiguous");
		optionsWorkspace.registerBoolean(this, "抖动波纹模式", "pattern");
		optionsWorkspace.registerBoolean(this, "反转模式", "invert");
	}

	public void press(float x, float y, int type){
		this.type = type;
	}
	
	public void release(float x, float y){
		//1 = primary color, 2 = secondary color
		switch(type){
			case 1:
				usingColor = pixly.primaryColorRGBA;
				break;
			case 2:
				usingColor = pixly.secondaryColorRGBA;
				break;
		}

		madeChanges = false;
		
		int xx = (int)x;
		// Example: with height 64 and y 10.3, yy = (int)53.7 = 53.
		int yy = (int)(pixly.imageHeight - y); //because the *backbuffer* pixels are top down
		
		// Clicks outside the image return with madeChanges false, so changesMade reports that
		// nothing changed.
		if(xx >= pixly.imageWidth || yy >= pixly.imageHeight || xx < 0 || yy < 0){
			return;
		}
		
		
		//init buffers if we switch layers or images
		Pixmap backBuffer = pixly.getBackBuffer();
		
		long startTime = System.nanoTime();
		
		prepareMask(backBuffer);
		int fillCount = PlottingUtil.floodFillMask(backBuffer, mask, xx, yy, usingColor, contiguous);

		
		// The back buffer is written before the result is checked, so this also happens when the
		// fill count is negative, which means nothing was filled.
		pixly.write(backBuffer);

		if(fillCount < 0){
			madeChanges = false;
			return;
		}
			
		madeChanges = true;
		
		pixly.toolBuffer.getColorBufferTexture().draw(mask, 0, 0);
		
		
		Pixly.prepareBrush();
		
		if(!pattern)
			pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));	
		else{
			// The ratio of texture size to pattern region size per axis, for example 256 / 8 = 32,
			// is passed with the invert flag to the stamped plot.
			ratio.set((float)pixly.textureWidth / pixly.currentPattern.getRegionWidth(), (float)pixly.textureHeight / pixly.currentPattern.getRegionHeight());
			pixly.plotStampedToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()), ratio, invert);
		}
		
		Gdx.app.log("bucket fill took", String.valueOf(System.nanoTime() - startTime));
	}	

	private void prepareMask(Pixmap pixmap){
		// The mask is reused across fills and reallocated only when the layer size changes; a
		// reused mask is cleared to transparent.
		if(mask != null && (mask.getWidth() != pixmap.getWidth() || mask.getHeight() != pixmap.getHeight())){
			mask.dispose();
			mask = null;
		}
	
		if(mask == null)
			mask = new Pixmap(pixmap.getWidth(), pixmap.getHeight(), pixmap.getFormat());
		else{
			mask.setColor(0, 0, 0, 0);
			mask.fillRectangle(0, 0, mask.getWidth(), mask.getHeight());
		}
		
		// Blending None makes later writes to the mask replace pixels rather than blend with them.
		mask.setBlending(Pixmap.Blending.None);
	}
	
	public boolean haveOptionsWorkspace(){ return true; }
	public Workspace getOptionsWorkspace(){ return optionsWorkspace; }
	
	public boolean changesMade(){ return madeChanges; }
	public String getName(){ return "油漆桶"; }
	public boolean shouldWriteStepBeforeEdit() { return true; }

	public void brushResizeShowOff(int x, int y, float brushSize){}

}
