/*
 * Draws a rectangle outline, optionally square or filled, from the press point to the current
 * pointer. `press` picks the colour from the mouse button and clears the tool buffer. Each `drag`
 * clears the buffer again and redraws the whole shape from the anchor in `last`, so only the
 * latest rectangle remains. `release` is a final `drag`. Shift and Ctrl force square and filled
 * without changing the stored flags.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public class RectangleTool extends Tool
{
	Pixly pixly;
	Color usingColor;
	public boolean square = false, filled = false;
	Color multiplier = new Color(1,1,1,1);

	OptionsWorkspace optionsWorkspace = null;

	Vector2 last = new Vector2(), dir = new Vector2();
	int pixelsChanged = 0;

	public RectangleTool(Pixly pixly)
	{
		this.pixly = pixly;
		icon = pixly.atlases.get("Toolbar").get("rect");
		// The options panel is built only when `Util.deviceType` isn't 2, and
		// `haveOptionsWorkspace` reports whether it exists.
		if(Util.deviceType != 2)
		{
			optionsWorkspace = new OptionsWorkspace(pixly,icon,getName());
			optionsWorkspace.registerBoolean(this,"正矩形限制","square");
			optionsWorkspace.registerBoolean(this,"填充","filled");
		}
	}

	public boolean isSquare()
	{
		return square || Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
	}

	public boolean isFilled()
	{
		return filled || Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
	}

	public void press(float x, float y, int button)
	{
		// Button 1 uses the primary colour and button 2 the secondary. Any other button keeps the
		// colour from the previous press.
		switch(button)
		{
			case 1:
				usingColor = pixly.primaryColor;
				break;
			case 2:
				usingColor = pixly.secondaryColor;
				break;
			default:
		}
		pixly.toolBuffer.begin();
		// Clears to the drawing colour with zero alpha rather than black, so blended edges don't
		// darken.
		Gdx.gl20.glClearColor(usingColor.r,usingColor.g,usingColor.b,0);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		Pixly.prepareBrush();
		pixelsChanged += pixly.drawBrush((int)x,(int)y,usingColor);
		pixly.toolBuffer.end();
		pixly.plotToolToTex(multiplier.set(1,1,1,pixly.getOpacity()));
		last.set(x,y);
	}

	public void drag(float x, float y)
	{
		int rX1,rY1;
		pixly.read(pixly.getBackBuffer());
		pixly.toolBuffer.begin();
		Gdx.gl20.glClearColor(usingColor.r,usingColor.g,usingColor.b,0);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		Pixly.prepareBrush();
		// Each drag repaints from scratch, so the count reflects only the current rectangle.
		pixelsChanged = 0;
		if((int)last.x == (int)x && (int)last.y == (int)y)
		{
			pixelsChanged += pixly.drawBrush((int)x,(int)y,usingColor);
			pixly.toolBuffer.end();
			pixly.plotToolToTex(multiplier.set(1,1,1,pixly.getOpacity()));
			return;
		}
		int dx = -(int)last.x+(int)x;
		int dy = -(int)last.y+(int)y;
			if(isSquare())
			{
				// Squares up using the larger side while keeping each direction's sign, and a zero
				// side takes +v. For example, dx=5, dy=-2 becomes 5,-5, and dx=0, dy=3 becomes
				// 3,3.
				float v = Math.round(Math.max(Math.abs(dx),Math.abs(dy)));
				dx = (int)( v*Math.signum(dx));
				if(dx==0)dx = (int)v;
				dy = (int)( v*Math.signum(dy));
				if(dy==0)dy = (int)v;
			}

				IntArray p = PlottingUtil.RectanglePlotting((int)last.x,(int)last.y,(int)last.x+dx,(int)last.y+dy);

		// Outline points are drawn between `continuousBrushStart` and `continuousBrushEnd`, with
		// coordinates read as flat x,y pairs.
		pixly.continuousBrushStart();
			for(int i = 0;i<p.size;i+=2)
			{
				rX1 = p.get(i);
				rY1 = p.get(i+1);
				pixelsChanged += pixly.continuousBrushDraw(rX1,rY1,usingColor);
			}
		pixly.continuousBrushEnd();
			if(isFilled())
				pixly.fillArea((int)last.x,(int)last.y,dx,dy,usingColor);
		pixly.toolBuffer.end();
		pixly.plotToolToTex(multiplier.set(1,1,1,pixly.getOpacity()));
	}

	public void release(float x, float y)
	{
		drag(x,y);
	}

	public boolean changesMade()
	{
		Gdx.app.log("pixels changed",""+pixelsChanged);
		return pixelsChanged > 0;
	}

	public boolean haveOptionsWorkspace()
	{
		return optionsWorkspace!=null;
	}

	public Workspace getOptionsWorkspace()
	{
		return optionsWorkspace;
	}

	public String getName()
	{
		return "矩形";
	}
}
