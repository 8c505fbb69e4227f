package com.zalnodor.pixly;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.zalnodor.pixly.ui.Widget;

/**
 * A Workspace is a standalone widget that also receives input.
 */
public abstract class Workspace extends Widget implements InputProcessor {
	/**
	 * Fixed for every workspace, unlike sprite widgets such as ToolOptionProxy, which return
	 * Sprites.
	 */
	@Override
	public DrawingType getDrawingType() { return DrawingType.Standalone; }
	
	/**
	 * ToolOptionProxy swaps pixly.currentWorkspace, calling end on the old workspace before start
	 * on the new one.
	 */
	protected Pixly pixly;
	
	public Workspace(Pixly pixly) {
		this.pixly = pixly;
	}
	
	/**
	 * Called when the workspace becomes the current one.
	 */
	public abstract void start();
	
	/**
	 * Do nothing by default
	 */
	public void resume() {
	}

	/**
	 * Called when the workspace stops being the current one. Does nothing by default.
	 */
	public void end() {
	}

	/**
	 * Do nothing by default
	 */
	public void dispose() {
	}
	
	@Override
	public abstract void draw(SpriteBatch batch, ShapeRenderer shapeRenderer) ;
	
	public boolean isCustomHandlingInput() {
		return false;
	}
}
