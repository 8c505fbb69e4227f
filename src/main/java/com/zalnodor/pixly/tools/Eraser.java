/*
 * Erases along the pointer path by stamping the brush into the tool buffer and compositing that
 * buffer onto the image. On a transparent layer it stamps white and composites with eraser
 * blending; otherwise it paints the secondary colour with normal brush blending. The tool buffer
 * is cleared only on press, so each drag redraws the whole accumulated stroke over an image
 * restored from the back buffer. Release finishes the stroke and passes the image through
 * Util.fixTransparency.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;
import com.zalnodor.pixly.Util;

/**
 * The eraser!
 */
public class Eraser extends Tool
{
	/**
	 * Captured on press and kept for the whole stroke.
	 */
	boolean transparent;
	
	Color multiplier = new Color(1.0f, 1.0f, 1.0f, 1.0f);
	
	Vector2 last = new Vector2();
	
	Color usingColor;
	
	int pixelsChanged;
	
	Pixly pixly;
	
	/**
	 * Creates the new eraser with given program
	 * @param pixly - the app this edits
	 */
	public Eraser(Pixly pixly)
	{
		pixelsChanged = 0;
		this.pixly = pixly;
		this.icon = pixly.atlases.get("Toolbar").get("eraser");
		myBrushSize = 3;
	}
	
	@Override
	public void press(float x, float y, int button)
	{
		transparent = pixly.isTransparentLayer();
		
		if (!transparent)
		{
			usingColor = this.pixly.secondaryColor;
		}
		else
		{
			// Transparent layers get a white stamp, which is plotted with prepareEraser blending.
			usingColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);	
		}
			
		pixelsChanged = 0;
		
		Pixly.prepareBrush();
		pixly.toolBuffer.begin();
	
		// Cleared to transparent black only here, so later drags add to the same stroke.
		Gdx.gl20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		pixly.continuousBrushStart();
		
		pixelsChanged += pixly.continuousBrushDraw((int)x, (int)y, usingColor);
		
		pixly.continuousBrushEnd();
		pixly.toolBuffer.end();			
		
		if (transparent)
		{
			Pixly.prepareEraser();
		}
		else
		{
			Pixly.prepareBrush();
		}
		
		pixly.plotToolToTex(multiplier.set(1.0f, 1.0f, 1.0f, this.pixly.getOpacity()));
		
		last.set(x, y);
	}
	
	@Override
	public void drag(float x, float y)
	{
		// If the pointer stays in the same pixel nothing is redrawn, but last still advances
		// below.
		if ((int)last.x != (int)x || (int)last.y != (int)y)
		{
			
			// The Bresenham line from the previous pixel joins fast pointer moves without gaps and
			// comes back as x,y pairs.
			IntArray points = PlottingUtil.bresenham((int)last.x, (int)last.y, (int)x, (int)y);
		
			Pixly.prepareBrush();	
		
			pixly.toolBuffer.begin();
			
			pixly.continuousBrushStart();
			
			for (int i=0; i<points.size; i+=2)
			{
				int tx = points.get(i);
				int ty = points.get(i+1);
				
				pixelsChanged += pixly.continuousBrushDraw(tx, ty, usingColor);
			}
			
			pixly.continuousBrushEnd();
			
			pixly.toolBuffer.end();			
			// The image is restored after the stroke grows, so the whole stroke is composited once
			// at the opacity rather than stacked segment over segment.
			pixly.read(pixly.getBackBuffer());
			
			if (transparent)
			{
				Pixly.prepareEraser();
			}
			else
			{
				Pixly.prepareBrush();
			}
			
			pixly.plotToolToTex(multiplier.set(1.0f, 1.0f, 1.0f, this.pixly.getOpacity()));
		}
		
		last.set(x, y);
	}
	
	@Override
	public void release (float x, float y)
	{
		// Draws the final segment before cleanup.
		drag(x, y);
		
		// The image round-trips through a temporary RGBA8888 pixmap of its own size so
		// Util.fixTransparency can work on it. The pixmap is disposed afterwards.
		Pixmap temp = new Pixmap (pixly.imageWidth, pixly.imageHeight, Pixmap.Format.RGBA8888);
		pixly.write (temp);
		
		Util.fixTransparency(temp);
		
		pixly.read (temp);
		
		temp.dispose();
	}
	
	@Override
	public boolean changesMade()
	{
		return pixelsChanged > 0;
	}

	@Override public String getName()
	{
		return Util.getString( "Eraser.Name" ); //$NON-NLS-1$
	}
	
}
