/*
 * Paints into the selection mask rather than the image. Each press and drag stamps the continuous
 * brush into pixly.selection.buffer, with blending set so that only alpha builds up. press
 * registers a selection undo snapshot and stamps one point, drag fills in the Bresenham line from
 * the last position, and release is a final drag. The field last carries the previous point
 * between calls, so press must come before drag.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;

public class MarqueeBrush extends Tool {
	Vector2 last = new Vector2();
	Pixly pixly;
	Color color;
	
	public MarqueeBrush(Pixly pixly){
		this.pixly = pixly;
		myBrushSize = 5;
		icon = this.pixly.atlases.get("Toolbar").get("selectionpencil");
		
		color = new Color(0, 0, 0, 1);
	}


	public boolean changesMade(){
		return false;
	}
	
	public void press(float x, float y, int type){
		pixly.mementoManager.registerSelectionSnapshot(getName(), getIcon(), pixly.selection);
		pixly.selection.buffer.begin();
		
		Gdx.gl.glEnable(GL20.GL_BLEND);
		// With GL_ZERO for colour and GL_ONE for alpha under GL_FUNC_ADD, the written RGB becomes
		// 0 and the alpha becomes source alpha plus destination alpha, so the opaque black stroke
		// only raises mask coverage.
		Gdx.gl20.glBlendFuncSeparate(GL20.GL_ZERO, GL20.GL_ZERO, GL20.GL_ONE, GL20.GL_ONE);
		Gdx.gl20.glBlendEquationSeparate(GL20.GL_FUNC_ADD, GL20.GL_FUNC_ADD);
		
		pixly.continuousBrushStart();
		pixly.continuousBrushDraw((int)x, (int)y, color);
		pixly.continuousBrushEnd();
		
		pixly.selection.buffer.end();	
		pixly.selection.setDirty();
		
		last.set(x, y);
	}
	
	public void drag(float x, float y){
		// Compares truncated coordinates, so motion inside the same pixel cell draws nothing,
		// while last is still updated below.
		if((int)last.x != (int)x || (int)last.y != (int)y){
			IntArray a = PlottingUtil.bresenham((int)last.x, (int)last.y, (int)x, (int)y);
			
			pixly.selection.buffer.begin();
			
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl20.glBlendFuncSeparate(GL20.GL_ZERO, GL20.GL_ZERO, GL20.GL_ONE, GL20.GL_ONE);
			Gdx.gl20.glBlendEquationSeparate(GL20.GL_FUNC_ADD, GL20.GL_FUNC_ADD);

			pixly.continuousBrushStart();
			//skip the first point, it was drawn by the previous step
			for(int i=2; i<a.size; i+=2){
				int xx = a.get(i);
				int yy = a.get(i+1);
				pixly.continuousBrushDraw(xx, yy, color);
			}
			pixly.continuousBrushEnd();
			
			pixly.selection.buffer.end();
			pixly.selection.setDirty();
		}
		
		last.set(x, y);
	}
	
	public void release(float x, float y){
		drag(x, y);
	}
	
	public void abort() {
		// press already registered a snapshot and drew into the selection, so aborting steps that
		// change back.
		pixly.mementoManager.undoStep(false);
	}
	
	public void drawUI(SpriteBatch sb, ShapeRenderer shapeRenderer){}
	
	public boolean isDoingComplexStuff(){ return true; }
	public String getName(){ return "选择笔刷"; }

}
