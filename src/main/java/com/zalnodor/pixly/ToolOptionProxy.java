/*
 * Draws a button at the top of the screen, left of the layer editor when it is open or of the
 * right screen edge otherwise, showing the current tool's icon with the settings icon over it.
 * Touching it makes the tool's options workspace the current one. Both draw and touchDown skip
 * everything while a workspace is current or the tool has no options workspace. They compute the
 * same x position, so the two copies must be changed together.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.zalnodor.pixly.tools.Tool;
import com.zalnodor.pixly.ui.Widget;

public class ToolOptionProxy extends Widget {

	Pixly pixly;
	TextureRegion settingsIcon;

	
	public ToolOptionProxy(Pixly pixly) {
		this.pixly = pixly;
		// Looked up once here from the Toolbar atlas and reused on every draw.
		settingsIcon = pixly.atlases.get("Toolbar").get("toolsettings");
	}


	@Override
	public void draw(SpriteBatch batch, ShapeRenderer shapeRenderer) {
		if (pixly.currentWorkspace != null) return;
		Tool tool = pixly.tools[pixly.currentTool.ordinal()];
		if (!tool.haveOptionsWorkspace()) return;
		
		float x, width;
		
		// The anchor is the open layer editor's left edge, otherwise the screen width; the result
		// sits dp48 + dp8 left of that anchor, twice over.
		if (pixly.layerEditor.isShowing() && !pixly.layerEditor.isMinimized()) {
			x = pixly.layerEditor.rect.x - Util.dp48;
			width = Util.dp8;			
		} else {
			x = Gdx.graphics.getWidth() - Util.dp8;
			width = Util.dp48;
		}
		x = x - width;		
		x = x - (Util.dp48 + Util.dp8); 
		
		batch.setColor(1, 1, 1, 1);
		// Batch y grows upward, so this places the icon one dp8 margin below the top edge.
		batch.draw(tool.getIcon(), x, Gdx.graphics.getHeight() - Util.dp48 - Util.dp8, Util.dp48, Util.dp48);

		// Same rectangle as the tool icon, so the settings icon is drawn on top of it.
		batch.draw(settingsIcon, x, Gdx.graphics.getHeight() - Util.dp48 - Util.dp8, Util.dp48, Util.dp48);

	}

	
	@Override
	public DrawingType getDrawingType() {
		return DrawingType.Sprites;
	}
	
	@Override
	public boolean touchDown (int screenX, int screenY, int pointer, int button) {
		if (this.pixly.currentWorkspace != null) return false;
		Tool tool = pixly.tools[pixly.currentTool.ordinal()];
		if (!tool.haveOptionsWorkspace()) return false;
		
		float x, width;
		
		if (pixly.layerEditor.isShowing() && !pixly.layerEditor.isMinimized()) {
			x = pixly.layerEditor.rect.x - Util.dp48;
			width = Util.dp8;			
		} else {
			x = Gdx.graphics.getWidth() - Util.dp8;
			width = Util.dp48;
		}
		x = x - width;		
		x = x - (Util.dp48 + Util.dp8); 
		
		// Touch y grows downward, so this tests the top band that is dp48 + dp8 high.
		if (screenX >= x && screenX <= x + Util.dp48 && screenY <= Util.dp48 + Util.dp8) {
			if (pixly.currentWorkspace != null) pixly.currentWorkspace.end();
			pixly.currentWorkspace = tool.getOptionsWorkspace();
			if (pixly.currentWorkspace != null) pixly.currentWorkspace.start();
			return true;
		} 
		
		return false;
	}

}
