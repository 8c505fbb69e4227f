/*
 * Draws an ellipse from the press point to the pointer, rebuilding the preview on every drag. The
 * press point is one corner of the bounding box and the pointer is the opposite corner. The square
 * and filled flags, or held keys, force a circle or a filled shape. Except on one device type, an
 * OptionsWorkspace exposes both flags, and release simply performs the final drag.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

/**
 * 圆形模式
 */
public class Circle extends Tool {
	Pixly pixly;
	
	Color usingColor;
	public boolean square = false;
	public boolean filled = false;
	Color multiplier = new Color(1, 1, 1, 1);
	OptionsWorkspace optionsWorkspace = null;
	Vector2 last = new Vector2();
	Vector2 dir = new Vector2();
	int pixelsChanged = 0;
	
	public Circle(Pixly pixly){
		this.pixly = pixly;
		
		this.icon = pixly.atlases.get("Toolbar").get("circle");
		if (Util.deviceType != 2){
			optionsWorkspace = new OptionsWorkspace(pixly, this.icon, getName());
			// The last argument matches the field names, so renaming square or filled means
			// updating these strings.
			optionsWorkspace.registerBoolean(this, "正圆限制", "square");
			optionsWorkspace.registerBoolean(this, "填充", "filled");
		}
	}
	
	public boolean isSquare() {
		// Either the field or either of two held keys turns the constraint on, and this is checked
		// afresh on each drag.
		return square || Gdx.input.isKeyPressed(59) || Gdx.input.isKeyPressed(60);
	}
	
	public boolean isFilled() {
		return filled || Gdx.input.isKeyPressed(129) || Gdx.input.isKeyPressed(130);
	}

	@Override
	public void press(float x, float y, int button) {
		switch (button){
		case 1:
			usingColor = pixly.primaryColor;
			break;
		case 2:
			usingColor = pixly.secondaryColor;
			break;
		}
		
		pixly.toolBuffer.begin();
		Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0);
		Gdx.gl20.glClear(Gdx.gl20.GL_COLOR_BUFFER_BIT);
		
		pixly.prepareBrush();
		
		pixelsChanged += pixly.drawBrush((int)x, (int)y, usingColor);
		
		pixly.toolBuffer.end();
		pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));
		
		last.x=x;last.y=y;
	}

	@Override
	public void drag(float x, float y) {
		pixly.read(pixly.getBackBuffer());
		
		pixly.toolBuffer.begin();
		Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0);
		Gdx.gl20.glClear(Gdx.gl20.GL_COLOR_BUFFER_BIT);
		
		pixly.prepareBrush();
		
		// Reset on each drag, so the count reflects only the shape shown now and not earlier
		// previews.
		pixelsChanged = 0;
		
		// If the pointer is still in the press cell, this draws a single stamp instead of a
		// zero-size ellipse.
		if ((int)last.x == (int)x && (int)last.y == (int)y){
			pixelsChanged += pixly.drawBrush((int)x, (int)y, usingColor);
		}else{
			int circleBoundX = - (int)last.x + (int)x;
			int circleBoundY = - (int)last.y + (int)y;
			
			// Both sides take the larger magnitude with their own sign, and a zero side becomes
			// positive. For example, press (10,10) with pointer (14,7) gives (4,-4), and bounds
			// (0,5) become (5,5).
			if (isSquare()){
				int maxbound = Math.round(Math.max(Math.abs(circleBoundX), Math.abs(circleBoundY)));
				
				circleBoundX = (int) (Math.signum(circleBoundX)*maxbound);
				if (circleBoundX == 0) circleBoundX = maxbound;
				
				circleBoundY = (int) (Math.signum(circleBoundY)*maxbound);
				if (circleBoundY == 0) circleBoundY = maxbound;
			}
			
			IntArray points = PlottingUtil.EllipsePlotting((int)last.x, (int)last.y, (int)last.x + circleBoundX, (int)last.y + circleBoundY, isFilled());
			
			pixly.continuousBrushStart();
			for (int i = 0; i < points.size; i+=2){
				final int pxx = points.get(i);
				final int pyy = points.get(i+1);
				pixelsChanged += pixly.continuousBrushDraw(pxx, pyy, usingColor);
			}
			pixly.continuousBrushEnd();
			
		}
		
		pixly.toolBuffer.end();
		pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));
	}

	@Override
	public void release(float x, float y) {
		drag(x, y);
	}

	@Override
	public boolean changesMade() {
		return pixelsChanged > 0;
	}

	@Override
	public boolean haveOptionsWorkspace() {
		return optionsWorkspace != null;
	}

	@Override
	public Workspace getOptionsWorkspace() {
		return optionsWorkspace;
	}

	@Override
	public String getName() {
		return "圆"; //$NON-NLS-1$
	}

}
