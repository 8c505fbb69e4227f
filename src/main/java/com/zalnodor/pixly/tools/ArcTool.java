/*
 * Draws a quadratic Bézier arc in two gestures: the first drag sets the start and end points, then
 * a later press or drag bends the curve by moving the control point. status is 0 when idle, 1
 * while the end point follows the pointer, and 2 while the control point does. Each change calls
 * drawCurve, which rebuilds the preview in the tool buffer. The second release commits the arc to
 * the back buffer and registers an undo snapshot.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;

/**
 * <p>工具：弧线</p>
 */
public class ArcTool extends Tool {
	Pixly pixly;

	int status=0;
	Color usingColor;
	Vector2 startPoint=new Vector2();
	Vector2 controlPoint=new Vector2();
	Vector2 endPoint=new Vector2();
	/**
	 * Reset only when a new arc starts, so it totals the pixels plotted over every preview of that
	 * arc, and changesMade reads it.
	 */
	int pixelsChanged = 0;
	
	Color multiplier = new Color();
	
	public ArcTool(Pixly pixly){
		this.pixly = pixly;
		icon = this.pixly.atlases.get("Toolbar").get("curve");
	}
	
	@Override
	public void press(float x, float y, int button) {
		if (status!=2){
			switch (button) {
				case 1:{
					usingColor = pixly.primaryColor;break;
				}
				case 2:{
					usingColor = pixly.secondaryColor;break;
				}
			}
			pixelsChanged = 0;
			
			endPoint.set(startPoint.set(x, y));
			status=1;
			// With start and end equal, the control point is that same point. Later midpoints keep
			// the curve straight; for example, start (2,2) and end (10,6) give control (6,4).
			controlPoint.set(endPoint).add(startPoint).scl(0.5f);
		}else{
			controlPoint.set(x,y);
		}
		
		drawCurve();
	}
	
	private void drawCurve(){
		// This is the same call abort and undo use to discard the curve, so each redraw starts
		// from one base instead of stacking previews.
		pixly.read(pixly.getBackBuffer());
		
		pixly.toolBuffer.begin();
		// Zero alpha leaves unplotted texels transparent while they keep the brush colour.
		Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0);
		Gdx.gl20.glClear(Gdx.gl20.GL_COLOR_BUFFER_BIT);
		
		pixly.prepareBrush();
		pixly.continuousBrushStart();
		
		IntArray points = PlottingUtil.plotQuadBezier(
				(int)(startPoint.x), (int)(startPoint.y),
				(int)(controlPoint.x), (int)(controlPoint.y),
				(int)(endPoint.x), (int)(endPoint.y));
		
		for (int i = 0; i< points.size; i+=2){
			final int x = points.get(i);
			final int y = points.get(i+1);
			pixelsChanged += pixly.continuousBrushDraw(x, y, usingColor);
		}
		
		pixly.continuousBrushEnd();
		pixly.toolBuffer.end();
		pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));
	}
	
	@Override
	public void drag(float x,float y) {
		if (status==0){
			endPoint.set(startPoint.set(x,y));
			controlPoint.set(endPoint).add(startPoint).scl(0.5f);
			status=1;
		}
		if (status==1){
			endPoint.set(x,y);
			controlPoint.set(endPoint).add(startPoint).scl(0.5f);
		}
		if (status==2){
			controlPoint.set(x,y);
		}
		
		drawCurve();
	}

	@Override
	public void abort() {
		if (status==0||status==1){
			pixly.read(pixly.getBackBuffer());
			status=0;
		}else{
			// Resets the bend to the straight midpoint but keeps status 2, so the arc still waits
			// for a control point.
			controlPoint.set(endPoint).add(startPoint).scl(0.5f);
			drawCurve();
		}
	}

	@Override
	public void release(float x, float y) {
		if (status==2){
			controlPoint.set(x,y);
			drawCurve();
			status=0;
			if (changesMade()){
				pixly.changes = true;
				// The frame index is frame-major: frame 2 with 3 layers, on layer 1, gives index
				// 7.
				pixly.mementoManager.registerSnapshot(getName(), getIcon(), pixly.getBackBuffer(), pixly.frames.get(pixly.currentFrame * pixly.layerCount + pixly.currentLayer));
				pixly.write(pixly.getBackBuffer());
				if (pixly.frames.size > 1) pixly.uploadFrameToFrameSheet();
			}else{
				pixly.read(pixly.getBackBuffer());
			}
			
		}else if (status==1){
			endPoint.set(x,y);
			controlPoint.set(endPoint).add(startPoint).scl(0.5f);
			drawCurve();
			status=2;
		}
	}

	@Override
	public boolean allowUndo() {
		return status == 2;
	}
	
	@Override
	public boolean undo(){
		if (status == 2){
			pixly.read(pixly.getBackBuffer());
			status=0;
			return true;
		}
		return false;
	}

	@Override
	public boolean changesMade() {
		return pixelsChanged > 0;
	}

	@Override
	public String getName() {
		return "弧线"; //$NON-NLS-1$
	}

	@Override
	public boolean isDoingComplexStuff() {
		return true;
	}
}
