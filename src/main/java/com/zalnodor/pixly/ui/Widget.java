/*
 * Base node of a widget tree; each widget keeps its children sorted by ascending priority, sizes
 * itself from its parent's rectangle, and passes input and drawing down the tree. Input walks
 * children from last to first and stops at the first child that returns true, while drawing walks
 * from first to last, so higher priorities are painted on top and hear events first. Invisible
 * widgets return false for every event. switchDrawingType ends and begins the shared batch and
 * renderer between children that need different modes.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.zalnodor.pixly.Util;

import java.util.Arrays;

public class Widget implements InputProcessor {
	/**
	 * Standalone means neither the batch nor the renderer is open when the widget draws, so the
	 * widget manages them itself; the other values say which of them the parent should have begun.
	 */
	public enum DrawingType {
		Standalone, FilledShapes, Lines, Sprites
	};
	
	//Priority constants
	public static int BOTTOM_PRIORITY = 100;
	public static int MIDDLE_PRIORITY = 550;
	public static int TOP_PRIORITY = 1000;
	
	public boolean visible = true;
	
	private boolean flag = false;
	
	protected int priority = MIDDLE_PRIORITY;
	protected Widget parent = null;
	public Array<Widget> children = new Array<Widget>(true, 8, Widget.class);
	/**
	 * Absolute bounds in bottom-up coordinates; recalcSize overwrites it only when both percentage
	 * and offset are set.
	 */
	public Rectangle rect;
	
	public Rectangle percentage, offset;
	
	public Widget() {
		rect = new Rectangle();
	}
	
	public Widget(Rectangle percentage, Rectangle offset) {
		this.percentage = percentage;
		this.offset = offset;
		rect = new Rectangle();
	}
	
	/**
	 * Closes whatever the old mode had open and opens what the new mode needs; when old and new
	 * are equal the inner switch reaches default, so consecutive children of one type share a
	 * single begin/end.
	 */
	private static DrawingType switchDrawingType(SpriteBatch batch, ShapeRenderer r, DrawingType oldType, DrawingType newType) {
		switch(newType) {
		case FilledShapes:
			switch(oldType) {
			case Lines:
				r.end();
				r.begin(ShapeRenderer.ShapeType.Filled);
				break;
			case Sprites:
				batch.end();
				r.begin(ShapeRenderer.ShapeType.Filled);
				break;
			case Standalone:
				r.begin(ShapeRenderer.ShapeType.Filled);
				break;
			default:
				break;
			}
			break;
		case Lines:
			switch(oldType) {
			case FilledShapes:
				r.end();
				r.begin(ShapeRenderer.ShapeType.Line);
				break;
			case Sprites:
				batch.end();
				r.begin(ShapeRenderer.ShapeType.Line);
				break;
			case Standalone:
				r.begin(ShapeRenderer.ShapeType.Line);
				break;
			default:
				break;
			}
			break;
		case Sprites:
			switch(oldType) {
			case FilledShapes:
				r.end();
				batch.begin();
				break;
			case Lines:
				r.end();
				batch.begin();
				break;
			case Standalone:
				batch.begin();
				break;
			default:
				break;
			}
			break;
		case Standalone:
			switch(oldType) {
			case FilledShapes:
			case Lines:
				r.end();
				break;
			case Sprites:
				batch.end();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		
		return newType;
	}
	
	public boolean keyDown(int c) {
		if(!visible) return false;
		return multiplexKeyDown(c);
	}
	
	public boolean keyUp(int c) {
		if(!visible) return false;
		return multiplexKeyUp(c);
	}
	
	public boolean keyTyped(char c) {
		if(!visible) return false;
		return multiplexKeyTyped(c);
	}
	
	public boolean touchDown(int x, int y, int i, int b) {
		if(!visible) return false;
		return multiplexTouchDown(x,y,i,b);
	}
	
	public boolean touchUp(int x, int y, int i, int b) {
		if(!visible) return false;
		return multiplexTouchUp(x,y,i,b);
	}
	
	public boolean touchDragged(int x, int y, int i) {
		if(!visible) return false;
		return multiplexTouchDragged(x,y,i);
	}
	
	public boolean mouseMoved(int x, int y) {
		if(!visible) return false;
		return multiplexMouseMoved(x,y);
	}
	
	public boolean scrolled(float amountX, float i) {
		if(!visible) return false;
		return multiplexScrolled(amountX, i);
	}
	
	public boolean multiplexKeyDown(int x) {
		// Reverse order, so the last and highest-priority child, drawn on top, sees the event
		// first.
		for(int i=children.size-1; i>=0; --i) {
			if((children.get(i).keyDown(x))) {
				return true;
			}
		}
		return false;
	}
	
	public boolean multiplexKeyUp(int x) {
		for(int i=children.size-1; i>=0; --i) {
			if((children.get(i)).keyUp(x)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean multiplexKeyTyped(char c) {
		for(int i=children.size-1; i>=0; --i) {
			if((children.get(i)).keyTyped(c)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean multiplexTouchDown(int a, int b, int c, int d) {
		for(int i=children.size-1; i>=0; --i) {
			if((children.get(i)).touchDown(a, b, c, d)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean multiplexTouchDragged(int a, int b, int c) {
		for(int i=children.size-1; i>=0; --i) {
			if((children.get(i)).touchDragged(a, b, c)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean multiplexTouchUp(int a, int b, int c, int d) {
		for(int i=children.size-1; i>=0; --i) {
			if((children.get(i)).touchUp(a, b, c, d)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean multiplexMouseMoved(int a, int b) {
		for(int i=children.size-1; i>=0; --i) {
			if((children.get(i)).mouseMoved(a, b)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean multiplexScrolled(float amountX, float a) {
		for(int i=children.size-1; i>=0; --i) {
			if((children.get(i)).scrolled(amountX, a)) {
				return true;
			}
		}
		return false;
	}
	
	public Widget getParent() {
		return parent;
	}
	
	/**
	 * Also checks children recursively, since a child's rect may lie outside its parent's.
	 */
	public boolean inside(float x, float y) {
		if(rect.contains(x,y)) return true;
		int len = children.size;
		for(int i=0; i<len; ++i) {
			if(children.get(i).inside(x,y)) return true;
		}
		return false;
	}

	public <W extends Widget> W add(W widget) {
		return add(widget,-1);
	}
	
	public <W extends Widget> W add(W widget, int priority) {
		widget.parent = this;
		if (priority != -1) widget.priority = priority;
		final int size = children.size;
		// A miss returns -(insertion point)-1, which is decoded below; on an exact match the index
		// is walked back to the start of the run of equal priorities, so a new widget goes before
		// existing ones of the same priority, drawn beneath them and offered input after them.
		int index = Arrays.binarySearch(children.items, 0, size, widget, WidgetPriorityComparator.obj);
		if (index < 0) {
			index = -index - 1;
		} else {
			while(index < size && index >= 1 && children.get(index-1).priority == widget.priority) --index;
		}
		children.insert(index, widget);
		// Lays out the new child and its subtree against this widget's rect right away.
		widget.recalcSize();
		return widget;
	}
	
	public void recalcChildren() {
		int size = children.size;
		for(int i=0; i<size; ++i) {
			children.get(i).recalcSize();
		}
	}
	
	public void recalcSize() {
		if(percentage != null && offset != null) {
			Rectangle parentRect;
			if(parent != null)
				parentRect = parent.rect;
			else
				parentRect = Util.viewportRect;
			// Each value is a fraction of the parent's plus a fixed offset: with a parent at x 0
			// and width 800, percentage.x 0.5 and offset.x -20 give rect.x 380. Widgets without a
			// parent use Util.viewportRect.
			rect.x =	parentRect.x+	percentage.x*parentRect.width+	offset.x;
			rect.y =	parentRect.y+	percentage.y*parentRect.height+	offset.y;
			rect.width =					percentage.width*parentRect.width+	offset.width;
			rect.height =					percentage.height*parentRect.height+offset.height;
		}
		
		//Recalculate all children
		recalcChildren();
	}
	
	public void setPriority(int newPriority) {
		// Does nothing without a parent; otherwise, removing and re-adding the widget re-sorts it
		// and also reruns its layout.
		if(parent == null) return;
		parent.children.removeValue(this, true);
		parent.add(this, newPriority);
	}
	
	public void draw(SpriteBatch b, ShapeRenderer r) {
		if(!visible) return;
		drawChildren(b,r,getDrawingType());
	}
	
	public void drawChildren(SpriteBatch b, ShapeRenderer r, DrawingType dt) {
		int size = children.size;
		DrawingType lastType = dt;
		for(int i=0; i<size; ++i) {
			Widget w = children.get(i);
			lastType = switchDrawingType(b, r, lastType, w.getDrawingType());
			w.draw(b, r);
		}
		// Restores the caller's mode after the last child, so the caller finds the batch or
		// renderer in the state it left it.
		lastType = switchDrawingType(b, r, lastType, dt);
	}
	
	//Methods to be overwritten by extending classes
	public DrawingType getDrawingType() {
		return DrawingType.Standalone;
	}
	
	//Simple getters
	public int getPriority() {
		return priority;
	}
	
}
