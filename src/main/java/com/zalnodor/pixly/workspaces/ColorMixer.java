/*
 * Mixes two user-picked colors into a third by weighting each with its own slider, and shows the
 * result as a large swatch in the middle of the screen. A change to either color chooser or either
 * slider calls update(), which rebuilds generatedColor from the current colors and weights. While
 * the lock button is selected, moving one slider sets the other to 1 minus its value, so the two
 * weights sum to one. The clamp flag picks how an over-bright sum is handled: clamp mode caps each
 * channel at 1, and the other mode rescales the summed color's length. start() must run before
 * use, because it sets the labels, lays out the widgets and computes the first mix.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.zalnodor.pixly.ColorDialog;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.ColorChooser;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.ui.Widget;

public class ColorMixer extends Workspace {
	ColorChooser color1;
	ColorChooser color2;
	VisualSlider vs1;
	VisualSlider vs2;
	Color generatedColor;
	SimpleButton okButton;
	SimpleButton saveButton;
	SimpleButton lockButton;
	SimpleButton clampButton;
	
	/**
	 * Chooses update()'s mode. When true, each channel is capped at 1. When false, the mixed
	 * color's RGB length is rescaled instead. The clamp button toggles it.
	 */
	boolean clamp = true;
	
	public ColorMixer(final Pixly pixly) {
		super(pixly);
		
		generatedColor = new Color();
		
		okButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		saveButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		// The lock starts on. The sliders both start at 0.5 below, so they already sum to 1.
		lockButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY); lockButton.selected = true;
		clampButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		
		color1 = add(new ColorChooser(Util.dp8, Util.dp8, new ColorDialog.CDCallback() {
			@Override
			public void colorChanged(Color newColor) {
				update();
			}
			@Override
			public void endedEditing(Color newColor) {}
			@Override
			public void startedEditing() {}
		}, pixly), Widget.MIDDLE_PRIORITY);
		// Sets the starting color. The second chooser gets the same three components in a rotated
		// order, so the two starting colors have equal RGB length.
		color1.color.set(0.38f, 0.8f, 0.85f, 1.0f);
		
		color2 = add(new ColorChooser(Util.dp8, Util.dp8*2 + Util.dp48, new ColorDialog.CDCallback() {
			@Override
			public void colorChanged(Color newColor) {
				update();
			}
			@Override
			public void endedEditing(Color newColor) {}
			@Override
			public void startedEditing() {}
		}, pixly), Widget.MIDDLE_PRIORITY);
		color2.color.set(0.8f, 0.85f, 0.38f, 1.0f);
		
		// One shader program is shared by both sliders. A failed compile is only logged and does
		// not stop construction.
		ShaderProgram shad = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), 
				Gdx.files.internal("data/brightness.frag"));
		if(!shad.isCompiled())
			Gdx.app.error("ColorMixer", "Failed to compile shader: " + shad.getLog());
		vs1 = add(new VisualSlider(shad, Util.dp8+Util.dp48phi+Util.dp8, Util.dp8, Gdx.graphics.getWidth() - Util.dp8*3 - Util.dp48phi), Widget.MIDDLE_PRIORITY);
		vs2 = add(new VisualSlider(shad, Util.dp8+Util.dp48phi+Util.dp8, Util.dp8*2 + Util.dp48, Gdx.graphics.getWidth() - Util.dp8*3 - Util.dp48phi), Widget.MIDDLE_PRIORITY);
		// Both weights start at 0.5. With the starting colors this gives r = 0.38*0.5 + 0.8*0.5 =
		// 0.59, g = 0.825 and b = 0.615.
		vs1.progress = vs2.progress = 0.5f;
		vs1.callback = new VisualSlider.VSCallback() {
			@Override
			public void valueChanged(float val) {
				// Mirrors the other slider so the weights keep summing to one. update() runs in
				// both cases, so the swatch follows the drag.
				if(lockButton.selected)
					vs2.progress = 1.0f - val;
				update();
			}
			@Override
			public void setShaderParams(ShaderProgram shad) {}
			@Override
			public boolean formatsValue() {
				return true;
			}
			@Override
			public String getFormattedValue(float val) {
				// Shows the weight as a whole percentage, so 0.375 displays as "38%".
				return Math.round(val*100.0f) + "%";
			}
		};
		vs2.callback = new VisualSlider.VSCallback() {
			@Override
			public void valueChanged(float val) {
				if(lockButton.selected)
					vs1.progress = 1.0f - val;
				update();
			}
			@Override
			public void setShaderParams(ShaderProgram shad) {}
			@Override
			public boolean formatsValue() {
				return true;
			}
			@Override
			public String getFormattedValue(float val) {
				return Math.round(val*100.0f) + "%";
			}
		};
	}
	
	@Override
	public void recalcSize() {
		// Anchors OK at the top-right corner. Save sits to its left, a gap of dp8 away, and is
		// wider by a factor of phi.
		okButton.setRect(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, Util.dp48phi2, Util.dp48);
		saveButton.setRect(Gdx.graphics.getWidth() - Util.dp8*2 - Util.dp48phi2 - Util.dp48phi2*Util.phi, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, Util.dp48phi2*Util.phi, Util.dp48);
		
		// The lock and clamp buttons stack above the two chooser rows, at the same heights that
		// draw() uses as the bottom of the swatch.
		lockButton.setRect(Util.dp8, Util.dp48*2 + Util.dp8*3, Util.dp48phi2, Util.dp48);
		clampButton.setRect(Util.dp8, Util.dp48*3 + Util.dp8*4, Util.dp48phi2, Util.dp48);
		
		color1.rect.x = Util.dp8;
		color1.rect.y = Util.dp8;
		color2.rect.x = Util.dp8;
		color2.rect.y = Util.dp8*2 + Util.dp48;
		vs1.rect.x = Util.dp8+Util.dp48phi+Util.dp8;
		vs1.rect.y = Util.dp8;
		vs1.rect.width = Gdx.graphics.getWidth() - Util.dp8*3 - Util.dp48phi;
		// The slider widths depend on the screen width, so each slider's mesh is rebuilt after its
		// rect changes.
		vs1.recreateMesh();
		vs2.rect.x = Util.dp8+Util.dp48phi+Util.dp8;
		vs2.rect.y = Util.dp8*2 + Util.dp48;
		vs2.rect.width = Gdx.graphics.getWidth() - Util.dp8*3 - Util.dp48phi;
		vs2.recreateMesh();
		
		super.recalcSize();
	}
	
	@Override
	public boolean keyDown(int keycode) {
		// The color choosers get the key first, so back or escape can be consumed by one of them
		// before it closes this workspace.
		if(color1.keyDown(keycode)) 
			return true;
		if(color2.keyDown(keycode)) 
			return true;
		
		if(keycode == Keys.BACK || keycode == Keys.ESCAPE) {
			pixly.currentWorkspace = null;
			return true;
		}
		return false;
	}
	
	@Override public boolean keyTyped(char character) {return false;}
	@Override public boolean keyUp(int keycode) {return false;}
	
	@Override
	public boolean isCustomHandlingInput() {
		// Returns true while the shared color dialog's colorEditing is -3. That is the same value
		// that makes draw() hand all rendering to the dialog.
		return pixly.colorDialog.colorEditing == -3;
	}
	
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// The order of these checks decides which widget wins an overlapping touch. The widgets
		// get the raw top-down screenY.
		if(color1.touchDown(screenX, screenY, pointer, button))
			return true;
		if(color2.touchDown(screenX, screenY, pointer, button))
			return true;
		if(vs1.touchDown(screenX, screenY, pointer, button))
			return true;
		if(vs2.touchDown(screenX, screenY, pointer, button))
			return true;
		// The buttons are hit-tested with a bottom-up y, so screenY is flipped against the screen
		// height.
		float y = Gdx.graphics.getHeight() - screenY;
		if(saveButton.inside(screenX, y)) {
			pixly.colorDialog.updatePaletteListItems();
			// Hands the palette list a copy of the mix, so later changes to generatedColor do not
			// alter the color being saved.
			pixly.colorDialog.toSaveCol = new Color(generatedColor);
			pixly.colorDialog.paletteList.quickShow(screenX, y);
			return true;
		} else if(okButton.inside(screenX, y)) {
			pixly.currentWorkspace = null;
			return true;
		} else if(lockButton.inside(screenX, y)) {
			lockButton.selected = !lockButton.selected;
			// Turning the lock on snaps slider two to 1 minus slider one and remixes. Turning it
			// off leaves both weights as they are.
			if(lockButton.selected) {
				vs2.progress = 1.0f - vs1.progress;
				update();
			}
			return true;
		} else if(clampButton.inside(screenX, y)) {
			clamp = !clamp;
			if(clamp) {
				// The label text flips with the flag, using the same two texts as start().
				clampButton.setText("钳位?");
			} else {
				clampButton.setText("正常化");
			}
			update();
			return true;
		} 
		return false;
	}
	
	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if(color1.touchUp(screenX, screenY, pointer, button))
			return true;
		if(color2.touchUp(screenX, screenY, pointer, button))
			return true;
		if(vs1.touchUp(screenX, screenY, pointer, button))
			return true;
		if(vs2.touchUp(screenX, screenY, pointer, button))
			return true;
		return false;
	}
	
	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		if(color1.touchDragged(screenX, screenY, pointer))
			return true;
		if(color2.touchDragged(screenX, screenY, pointer))
			return true;
		if(vs1.touchDragged(screenX, screenY, pointer))
			return true;
		if(vs2.touchDragged(screenX, screenY, pointer))
			return true;
		return false;
	}
	
	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}
	
	@Override
	public boolean scrolled(float amountX, float amount) {
		if(color1.scrolled(amountX, amount))
			return true;
		if(color2.scrolled(amountX, amount))
			return true;
		if(vs1.scrolled(amountX, amount))
			return true;
		if(vs2.scrolled(amountX, amount))
			return true;
		return false;
	}
	
	public void update() {
		// Each channel is a weighted sum of the two colors. With the lock off, both weights can be
		// 1, giving r = 0.38 + 0.8 = 1.18, g = 1.65 and b = 1.23 for the starting colors.
		float r = color1.color.r*vs1.progress + color2.color.r*vs2.progress;
		float g = color1.color.g*vs1.progress + color2.color.g*vs2.progress;
		float b = color1.color.b*vs1.progress + color2.color.b*vs2.progress;
		if(clamp) {
			// Only the upper end is capped. The weights and channels are not negative here, so the
			// sums cannot go below zero.
			r = Math.min(1.0f, r);	
			g = Math.min(1.0f, g);	
			b = Math.min(1.0f, b);
		} else {
			// In the other mode, the target length is the weighted average of the two input
			// lengths. For the starting colors both lengths are sqrt(1.5069) ≈ 1.2276. At weights
			// 1 and 1 the target is 2.455, the summed length is sqrt(5.6278) ≈ 2.372, and every
			// channel is scaled by about 1.035, so r becomes about 1.22.
			float length1 = (float)Math.sqrt(color1.color.r*color1.color.r + color1.color.g*color1.color.g + color1.color.b*color1.color.b);
			float length2 = (float)Math.sqrt(color2.color.r*color2.color.r + color2.color.g*color2.color.g + color2.color.b*color2.color.b);
			
			float dstLength = length1*vs1.progress + length2*vs2.progress;
			float srcLength = (float)Math.sqrt(r*r + g*g + b*b);
			
			// If the sum is black, its length is 0. The guard skips the division and leaves the
			// color black.
			if(srcLength > 0.0f) {
				r = (r / srcLength)*dstLength;
				g = (g / srcLength)*dstLength;
				b = (b / srcLength)*dstLength;
			}
		}
		// Alpha is always written as fully opaque, whatever the inputs' alpha.
		generatedColor.set(r, g, b, 1.0f);
	}

	@Override
	public void start() {
		okButton.setText("好");
		saveButton.setText("保存到调色板");
		lockButton.setText("锁定");
		if(clamp)
			clampButton.setText("钳位?");
		else
			clampButton.setText("正常化");
		recalcSize();
		update();
	}
	
	@Override
	public void draw(SpriteBatch batch, ShapeRenderer shapes) {
		// While the color dialog is in this editing state, it draws itself in place of the mixer.
		if(pixly.colorDialog.colorEditing == -3) {
			pixly.colorDialog.draw(batch, shapes);
			return;
		}

		shapes.begin(ShapeRenderer.ShapeType.Filled);
		shapes.setColor(generatedColor);
		// The swatch spans the middle half of the width. Vertically it runs from the lock button's
		// y up to just below the OK/save row.
		shapes.rect(Gdx.graphics.getWidth()*0.25f, Util.dp48*2 + Util.dp8*3, Gdx.graphics.getWidth()*0.5f, Gdx.graphics.getHeight() - (Util.dp8*3 + Util.dp48*2) - (Util.dp48 + Util.dp8*2));
		shapes.end();
		
		batch.begin();
		okButton.draw(batch);
		saveButton.draw(batch);
		lockButton.draw(batch);
		clampButton.draw(batch);
		batch.end();
		
		color1.draw(batch, shapes);
		color2.draw(batch, shapes);
		vs1.draw(batch, shapes);
		vs2.draw(batch, shapes);
	}
}
