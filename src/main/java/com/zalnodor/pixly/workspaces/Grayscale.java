/*
 * Previews and applies a grayscale effect to the image or to the selected pixels. It first shifts
 * each pixel's hue by the slider's offset, then drops the saturation in HUSL space. start() copies
 * every back-buffer pixel into precalcHSB as hue, saturation, brightness and alpha, so slider
 * moves need no fresh RGB-to-HSB conversion. It also allocates the satBack pixmap. update() writes
 * the adjusted pixels into satBack and shows them with pixly.read(satBack). OK bakes the result
 * into the back buffer. Cancel and back/escape restore the back buffer. Both then call end(),
 * which frees the per-session data.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.ColorUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.ui.Widget;

public class Grayscale extends Workspace {
	VisualSlider slider;
	SimpleButton okButton;
	SimpleButton cancelButton;
	
	Pixmap satBack;
	
	boolean HUSL = false;
	
	/**
	 * Holds four floats per image pixel in row-major order: hue, saturation and brightness from
	 * RGBtoHSB, then alpha. It is null outside a start()/end() session.
	 */
	float[] precalcHSB;
	
	/**
	 * These scratch objects are reused for every pixel, so update() allocates nothing inside its
	 * loop.
	 */
	Color tmp = new Color();
	Vector3 hsb = new Vector3();
	
	public Grayscale(final Pixly pixly) {
		super(pixly);
		okButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		cancelButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		
		ShaderProgram shad = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), 
				Gdx.files.internal("data/hue.frag"));
		if(!shad.isCompiled())
			Gdx.app.error("色调着色器无法加载", shad.getLog());
		
		slider = add(new VisualSlider(shad, 0,0,0), Widget.MIDDLE_PRIORITY);
		slider.callback = new VisualSlider.VSCallback() {
			Vector3 values = new Vector3(0.38f, 0.8f, 0.85f);
			
			@Override
			public void valueChanged(float val) {
				update();
			}
			
			@Override
			public void setShaderParams(ShaderProgram shad) {
				shad.setUniformf("u_origin", values);
			}
			
			@Override
			public String getFormattedValue(float val) {
				// Maps progress 0..1 to -180..180 degrees, so the centred value 0.5 reads "0°".
				// This matches the hue offset of progress - 0.5 in update().
				float value = val*360 - 180;
				return String.valueOf(Math.round(value)) + "°";
			}
			
			@Override
			public boolean formatsValue() {
				return true;
			}
		};
	}
	
	@Override
	public void dispose() {
		slider.dispose();
	}

	@Override
	public void recalcSize() {
		okButton.setRect(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, Util.dp48phi2, Util.dp48);
		// Cancel sits to the left of OK, with the same size and top margin.
		cancelButton.setRect(Gdx.graphics.getWidth() - Util.dp8*2 - Util.dp48phi2*2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, Util.dp48phi2, Util.dp48);
		
		slider.rect.x = Util.dp8;
		slider.rect.y = Util.dp8;
		slider.rect.width = Gdx.graphics.getWidth() - Util.dp16;
		slider.recreateMesh();
		
		super.recalcSize();
	}
	
	@Override
	public boolean keyDown(int keycode) {
		if(keycode == Keys.BACK || keycode == Keys.ESCAPE) {
			cancel();
			return true;
		}
		return false;
	}
	
	@Override public boolean keyTyped(char character) {return false;}
	@Override public boolean keyUp(int keycode) {return false;}
	
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if(slider.touchDown(screenX, screenY, pointer, button))
			return true;
		float y = Gdx.graphics.getHeight() - screenY;
		if(cancelButton.inside(screenX, y)) {
			cancel();
			return true;
		} else if(okButton.inside(screenX, y)) {
			// The unmodified image is read back before the snapshot is registered. Then update()
			// reapplies the effect and writes the result into the back buffer.
			pixly.read(pixly.getBackBuffer());
			pixly.mementoManager.registerSnapshot("灰度调整", 
					pixly.atlases.get("MainMenu").get("grayscale"));
			update();
			pixly.write(pixly.getBackBuffer());
			pixly.currentWorkspace = null;
			end();
			return true;
		}
		return false;
	}
	
	public void cancel() {
		pixly.read(pixly.getBackBuffer());
		pixly.currentWorkspace = null;
		end();
	}
	
	protected void update() {
		// Gives an offset in turns between -0.5 and 0.5, so 0.75 shifts every hue by a quarter
		// turn.
		float hueOffset = slider.progress - 0.5f;
		int left, top, right, bottom;
		boolean selecting;
		if(pixly.selection.isEmpty()) {
			//Selection is empty, process entire image
			left = 0; top = 0;
			right = satBack.getWidth();
			bottom = satBack.getHeight();
			selecting = false;
		} else {
			Rectangle selBounds = pixly.selection.getBoundaries();
			left = (int)selBounds.x; top = (int)selBounds.y;
			right = (int)selBounds.width + left;
			bottom = (int)selBounds.height + top;
			// With a selection, satBack is refreshed from the back buffer first, so pixels outside
			// the mask or bounds show the original image.
			satBack.drawPixmap(pixly.getBackBuffer(), 0, 0);
			selecting = true;
		}
		
		for(int y = top; y < bottom; y++) {
			for(int x = left; x < right; x++) {
				if(!selecting || pixly.selection.isPixelSet(x, y)) {
					// The index is (width*y + x)*4 plus the channel. For a 10-pixel-wide image,
					// pixel (3,2) uses entries 92 to 95. satBack has the image width, so it
					// matches the layout that start() filled.
					hsb.set(precalcHSB[(satBack.getWidth() * y + x)*4 + 0], 
							precalcHSB[(satBack.getWidth() * y + x)*4 + 1], 
							precalcHSB[(satBack.getWidth() * y + x)*4 + 2]);
					//Shift the hue in HSB
					hsb.x += hueOffset;
					// Wraps the hue back into 0..1. For example, 0.2 - 0.4 = -0.2 becomes 0.8.
					// Adding 1 first avoids a negative remainder, because the sum is always above
					// -1.
					hsb.x = (hsb.x + 1.0f) % 1.0f;
					ColorUtil.HSBtoRGB(tmp, hsb);
					
					//Drop the saturation in the HUSL colorspace
					ColorUtil.RGBtoHUSL(hsb, tmp);
					// Setting HUSL saturation to zero leaves only the HUSL lightness. The earlier
					// hue shift can therefore change the resulting gray level.
					hsb.y = 0.0f;
					ColorUtil.HUSLtoRGB(tmp, hsb);
					
					// Alpha comes from the stored original, so transparency is preserved through
					// the conversions.
					tmp.a = precalcHSB[(satBack.getWidth() * y + x)*4 + 3];
					satBack.drawPixel(x, y, Color.rgba8888(tmp));
				}
			}
		}
		
		pixly.read(satBack);
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if(slider.touchUp(screenX, screenY, pointer, button))
			return true;
		return false;
	}
	
	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		if(slider.touchDragged(screenX, screenY, pointer))
			return true;
		return false;
	}
	
	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}
	
	@Override
	public boolean scrolled(float amountX, float amount) {
		if(slider.scrolled(amountX, amount))
			return true;
		return false;
	}
	
	@Override
	public void draw(SpriteBatch batch, ShapeRenderer shp) {
		batch.begin();
		okButton.draw(batch);
		cancelButton.draw(batch);
		batch.end();
		slider.draw(batch, shp);
	}

	@Override
	public void start() {
		// Blending is turned off on the next line, so drawPixel and drawPixmap replace pixels
		// instead of blending alpha over them.
		satBack = new Pixmap(pixly.imageWidth, pixly.imageHeight, pixly.getBackBuffer().getFormat());
		satBack.setBlending(Pixmap.Blending.None);
		okButton.setText("好");
		cancelButton.setText("取消");
		// The slider resets to the centre on each start, so the first preview has no hue shift.
		slider.progress = 0.5f;
		recalcSize();
		
		//Precalculate HSB color of backbuffer
		precalcHSB = new float[pixly.imageWidth*4 * pixly.imageHeight];
		for(int y = 0; y < pixly.imageHeight; y++) {
			for(int x = 0; x < pixly.imageWidth; x++) {
				Color.rgba8888ToColor(tmp, pixly.getBackBuffer().getPixel(x, y));
				
				ColorUtil.RGBtoHSB(hsb, tmp);
				
				precalcHSB[(pixly.imageWidth*y + x)*4 + 0] = hsb.x;
				precalcHSB[(pixly.imageWidth*y + x)*4 + 1] = hsb.y;
				precalcHSB[(pixly.imageWidth*y + x)*4 + 2] = hsb.z;
				precalcHSB[(pixly.imageWidth*y + x)*4 + 3] = tmp.a;
			}
		}
		
		// Runs after precalcHSB is filled, because update() reads it for every processed pixel.
		update();
	}
	
	@Override
	public void end() {
		// satBack is disposed here. A new start() is needed before update() runs again.
		precalcHSB = null;
		satBack.dispose();
	}
}
