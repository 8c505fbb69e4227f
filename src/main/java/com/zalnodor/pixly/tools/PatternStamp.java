/*
 * Paints a pattern stamp. Strokes are first drawn as plain brush dabs into a tool buffer, and
 * plotStampedToolToTex then applies that mask to the canvas through the current pattern, scaled by
 * a size ratio and optionally inverted. press chooses the color, resets the pixel count and stamps
 * the first dab. Each drag adds the dabs along the line from the last point and plots again, and
 * release ends with one more drag. The count of changed pixels decides whether the stroke is
 * reported as a change.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.Button;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public class PatternStamp extends Tool {
	Color usingColor;
	Color multiplier = new Color(1, 1, 1, 1);
	public boolean invert = false;
	boolean drawing = false;
	Vector2 ratio = new Vector2();
	Color temporary = new Color();
	Vector2 last = new Vector2();
	int pixelsChanged = 0;
	
	Pixly pixly;
	OptionsWorkspace optionsWorkspace;
	
	public PatternStamp (Pixly pixly) {
		this.pixly = pixly;
		myBrushSize = 10;
		icon = this.pixly.atlases.get("Toolbar").get("stamp");
		optionsWorkspace = new OptionsWorkspace(this.pixly, icon, getName());
		optionsWorkspace.registerButton("图案", "更改", new Button.Callback() {
			@Override
			public void trigger () {
				if (PatternStamp.this.pixly.currentWorkspace != null) {
					PatternStamp.this.pixly.currentWorkspace.end();
				}
				PatternStamp.this.pixly.currentWorkspace = PatternStamp.this.pixly.brushWorkspace;
				PatternStamp.this.pixly.currentWorkspace.start();
			}
		});
		optionsWorkspace.registerBoolean(this, "反转模式", "invert");
	}
	
	@Override
	public boolean haveOptionsWorkspace () {
		return true;
	}
	
	@Override
	public Workspace getOptionsWorkspace () {
		return optionsWorkspace;
	}

	@Override
	public void press (float x, float y, int button) {
		drawing = true;
		// on non-desktop platforms the button comes from the selected color slot
		if (Gdx.app.getType() != Application.ApplicationType.Desktop) button = pixly.colorDialog.selectedColor + 1;
		switch (button) {
		case 2:
			usingColor = pixly.secondaryColor;
			break;
		case 1:
			usingColor = pixly.primaryColor;
		}
		
		pixelsChanged = 0;
		
		// Float division gives how many pattern repeats fit the texture: a 100x64 texture with a
		// 16x16 pattern gives (6.25, 4).
		ratio.set((float) pixly.textureWidth / pixly.currentPattern.getRegionWidth(), (float) pixly.textureHeight / pixly.currentPattern.getRegionHeight());
		pixly.toolBuffer.begin();
		// Alpha 0 leaves untouched pixels transparent while their RGB already matches the brush
		// color.
		Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0f);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		Pixly.prepareBrush();
		putPixel((int)x, (int)y);
		pixly.toolBuffer.end();
		pixly.plotStampedToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()), ratio, invert);
		
		last.set(x, y);
	}
	
	public void putPixel (int x, int y) {
		pixelsChanged += pixly.drawBrush(x, y, usingColor);
	}

	@Override
	public void drag (float x, float y) {
		// Redraws only when the integer pixel changes; last is updated either way.
		if ((int)last.x != (int)x || (int)last.y != (int)y) {
			IntArray points = PlottingUtil.bresenham((int)last.x, (int)last.y, (int)x, (int)y);
			pixly.toolBuffer.begin();
			Pixly.prepareBrush();
			pixly.continuousBrushStart();
			
			// Starts at the second x,y pair, skipping the line's start, which the previous press
			// or drag already drew.
			for (int i = 2; i < points.size; i += 2) {
				int x1 = points.get(i), y1 = points.get(i + 1);
				
				pixelsChanged += pixly.continuousBrushDraw(x1, y1, usingColor);
			}
			
			pixly.continuousBrushEnd();
			pixly.toolBuffer.end();
			pixly.read(pixly.getBackBuffer());
			pixly.plotStampedToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()), ratio, invert);
		}
		last.set(x, y);
	}

	@Override
	public void release (float x, float y) {
		// Runs drag once more so the release point is drawn before the stroke ends.
		drag(x, y);
		drawing = false;
	}
	
	@Override
	public void abort () {
		drawing = false;
	}
	
	@Override
	public boolean changesMade () {
		return pixelsChanged > 0;
	}
	
	@Override
	public String getName () {
		return "图案印章";
	}
}
