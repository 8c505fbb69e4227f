/*
 * Rubber-band rectangle deselection, mirroring the marquee select tool: press anchors a one-pixel
 * rectangle, drag resizes it, and drawUI animates its outline while pressing is set. release
 * records a selection snapshot, normalizes the rectangle and writes it into the selection buffer
 * with alpha 0. abort only clears pressing, since nothing is written before release.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

public class MarqueeUnselect extends Tool {
	Rectangle rect, boundaries;
	boolean pressing = false;
	Color color;
	float animTime = 0;
	Pixly pixly;
	
	public MarqueeUnselect(Pixly pixly){
		rect = new Rectangle();
		boundaries = new Rectangle();
		
		this.pixly = pixly;
		icon = this.pixly.atlases.get("Toolbar").get("marqueedel");
		
		// Alpha 0: with blending disabled in release, the fill overwrites the covered mask pixels
		// as fully transparent, which removes them from the selection.
		color = new Color(0, 0, 0, 0);
	}

	public boolean changesMade(){
		return false;
	}
	
	public void press(float x, float y, int type){
		animTime = 0;
		
		pressing = true;
		rect.set((int)x, (int)y, 1, 1);
	}
	
	public void drag(float x, float y){
		rect.setSize(Math.signum(x - rect.x)*(float)Math.ceil(Math.abs(x-rect.x)), Math.signum(y - rect.y)*(float)Math.ceil(Math.abs(y-rect.y)));
		Util.clampRect(rect, boundaries.set(0, 0, pixly.imageWidth, pixly.imageHeight));
	}
	
	public void release(float x, float y){
		pixly.mementoManager.registerSelectionSnapshot(getName(), getIcon(), pixly.selection);
		
		// Recomputed from the release point so the final cursor position counts even without a
		// drag: anchor 4 and cursor 1.5 give width -3 before normalization.
		rect.setSize(Math.signum(x - rect.x)*(float)Math.ceil(Math.abs(x-rect.x)), Math.signum(y - rect.y)*(float)Math.ceil(Math.abs(y-rect.y)));
		Util.clampRect(rect, boundaries.set(0, 0, pixly.imageWidth, pixly.imageHeight));
		Util.normalizeRect(rect);

		pixly.selection.buffer.begin();
		Gdx.gl20.glDisable(GL20.GL_BLEND);
		pixly.fillArea((int)rect.x, (int)rect.y, (int)rect.width, (int)rect.height, color);
		pixly.selection.buffer.end();
		pixly.selection.setDirty();
		
		pressing = false;
	}
	
	public void brushResizeShowOff(int x, int y, float brushSize){}
	
	public void abort() {
		pressing = false;
	}

	public void drawUI(SpriteBatch sb, ShapeRenderer shapeRenderer){
		if(pressing){
			animTime += Gdx.graphics.getDeltaTime();
			Util.drawMarquee(animTime, pixly.uicam, pixly.camera, rect, Util.marqueeAddColor, sb, shapeRenderer);
		}
	}
	
	public boolean isDoingComplexStuff(){ return true; }	
	public String getName(){ return "取消框选工具"; }
	
}
