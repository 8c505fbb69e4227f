/*
 * A pressable button with three 9-patch looks picked by focus (press, hover, none) and a separate
 * selected look. A press starts in touchDown when the point is inside the rect. While the pointer
 * is held, touchDragged switches between press and hover. touchUp fires the callback and flips
 * selection if the button is toggleable, but only when the release lands inside. Every path
 * through touchUp resets focus.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.zalnodor.pixly.FontUtil;

public class Button extends SimpleButton {
	
	/**
	 * Focus states, also passed to draw9Patch to choose the look; touchDragged's focus > 0 test
	 * relies on ft_none being 0.
	 */
	final static int ft_none = 0, ft_hover = 1, ft_press = 2;

	public static abstract class Callback {
		/**
		 * Set to the release point, with y counted from the bottom, just before trigger() runs.
		 */
		protected float x,y;
		public abstract void trigger();
	}
	
	public Callback callback;
	public boolean toggleable = false;
	int focus = ft_none;
	
	public Button(String text) {
		super(text);
	}

	public Button(Rectangle rect, String text) {
		super(rect, text);
	}
	
	public void draw (SpriteBatch batch, ShapeRenderer shapes, float x, float y) {
		if(!visible) return;

		// Press and hover looks take precedence over the selected look.
		if(focus == ft_press) draw9Patch(batch, rect.x + x, rect.y + y, rect.width, rect.height, ft_press);
		else if(focus==ft_hover) draw9Patch(batch, rect.x + x, rect.y + y, rect.width, rect.height, ft_hover);
        else if(!selected) draw9Patch(batch, rect.x + x, rect.y + y, rect.width, rect.height, ft_none);
        else draw9PatchSel(batch, rect.x + x, rect.y + y, rect.width, rect.height);
        
        if (text != null && glyphs.runs.size != 0) {
            FontUtil.dialogFont.draw(batch, glyphs, textPos.x + x, textPos.y + y);
        }
	}

	public boolean keyDown(int k) {
		return false;
	}

	public boolean keyUp(int k) {
		return false;
	}

	public boolean keyTyped(char c) {
		return false;
	}
	
	public boolean touchDown(int x, int y, int pointer, int button) {
		if(!visible) return false;
		
		// Input y counts down from the top while inside() expects y from the bottom, so it is
		// flipped here.
		if(inside(x,Gdx.graphics.getHeight()-y)) {
			focus = ft_press;
			return true;
		}
		return false;
	}

	public boolean touchUp(int x, int y, int pointer, int button) {
		// Only a press that began on this button can fire, even if the release lands inside it.
		if(focus == ft_press) {
			y = Gdx.graphics.getHeight() - y;
			if(inside(x,y)) {
				if(toggleable) selected = !selected;
				if(callback != null && visible) {
					callback.x = x;
					callback.y = y;
					callback.trigger();
				}
			}
			focus = ft_none;
			return true;
		}
		focus = ft_none;
		return false;
	}

	public boolean touchDragged(int x, int y, int pointer) {
		// Runs only during a press; for example, dragging off the button shows hover and dragging
		// back shows press. It never consumes the event.
		if(focus > 0) {
			if(inside(x, Gdx.graphics.getHeight() - y)) focus = ft_press;
			else focus = ft_hover;
		}
		return false;
	}

}
