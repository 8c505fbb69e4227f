/*
 * Lets the user scale every pixel's HSB brightness or HUSL lightness with a slider, and a button
 * switches between the two models. start caches each pixel's converted colour and alpha in two
 * float arrays and derives the slider's upper scale. Each slider change or mode switch runs
 * update, which rebuilds satBack from the cache and passes it to pixly.read as a preview. OK
 * registers a snapshot and writes the result to the back buffer, while cancel re-reads the
 * unchanged back buffer. end frees the caches and satBack, so start must run before any update.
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

public class ShiftBrightness extends Workspace {
	/**
	 * Scratch pixmap of image size that receives the shifted pixels.
	 */
	Pixmap satBack;
	/**
	 * Four floats per pixel (hue, saturation, brightness or lightness, alpha) in row-major order
	 * at index (width*y+x)*4.
	 */
	float[] precalcHSB, precalcHUSL;
	boolean HUSL = false;
	Color tmp = new Color();
	Vector3 hsb = new Vector3();
	
	/**
	 * Scale at the slider's right end. start sets it to 1/min non-zero brightness, so a darkest
	 * non-black brightness of 0.2 gives 5, which lets that pixel reach full brightness.
	 */
	float maxScaleHSB = 10, maxScaleHUSL = 10;
	SimpleButton okButton, cancelButton, modeButton;
	VisualSlider slider;
	
	public ShiftBrightness(Pixly editor) {
		super(editor);
		okButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		cancelButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		
		ShaderProgram shader = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), 
				Gdx.files.internal("data/brightness.frag"));
		// A failed compile is only logged, and construction continues.
		if (!shader.isCompiled()) {
			Gdx.app.error("明度着色器无法加载", shader.getLog());
		}
		modeButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		slider = add(new VisualSlider(shader, 0, 0, 0), Widget.MIDDLE_PRIORITY);
		// Every slider change reruns update, so the preview follows the drag.
		slider.callback = new VisualSlider.VSCallback() {
			Vector3 values = new Vector3(0.38f, 0.8f, 0.85f); 
			@Override
			public void valueChanged(float progress) {
				ShiftBrightness.this.update();
			}
			
			@Override
			public void setShaderParams(ShaderProgram shader) {
				shader.setUniformf("u_origin", values);
			}
			
			@Override
			public String getFormattedValue(float percent) {
				// Same mapping as update, printed as a percentage: 0.25 shows 50%, and 0.75 with a
				// max scale of 5 shows 300%.
				return String.valueOf(percent < 0.5f ? Math.round(percent/0.5f*100f) : Math.round(((1+(percent-0.5f)/0.5f*((HUSL ? maxScaleHUSL : maxScaleHSB)-1))*100f)))+"%";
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
		okButton.setRect(Gdx.graphics.getWidth()-Util.dp8-Util.dp48phi2, Gdx.graphics.getHeight()-Util.dp8-Util.dp48, Util.dp48phi2, Util.dp48);
		cancelButton.setRect(Gdx.graphics.getWidth()-Util.dp8*2-Util.dp48phi2*2, Gdx.graphics.getHeight()-Util.dp8-Util.dp48, Util.dp48phi2, Util.dp48);
		
		// The mode button sits above the slider, which runs along the bottom across the screen
		// width.
		modeButton.setRect(Util.dp8, Util.dp16+Util.dp48, Util.dp48phi2, Util.dp48);
		
		slider.rect.x = Util.dp8;
		slider.rect.y = Util.dp8; 
		slider.rect.width = Gdx.graphics.getWidth()-Util.dp16;
		slider.recreateMesh();
		super.recalcSize();
	}

	@Override
	public boolean keyDown(int keycode) {
		if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
			cancel();
			return true;
		}
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		if (slider.touchDown(x, y, pointer, button))
			return true;
		
		float vx = x;
		float vy = Gdx.graphics.getHeight()-y;
		
		if (modeButton.inside(vx, vy)) {
			// Switching model reprocesses the image at the same slider position; both caches were
			// filled in start, so nothing is converted again.
			HUSL = !HUSL;
			modeButton.setText(HUSL ? "HUSL" : "HSB");
			update();
		} else if (cancelButton.inside(vx, vy)) {
			cancel();
			return true;
		} else if (okButton.inside(vx, vy)) {
			// The snapshot is registered while the back buffer still holds the unshifted pixels;
			// update then rebuilds the result from the cache and write stores it. The label
			// depends on which half of the slider is in use.
			pixly.read(pixly.getBackBuffer());
			pixly.mementoManager.registerSnapshot(slider.progress < 0.5f ? "Darkening" : "Lighting", 
					pixly.atlases.get("MainMenu").get("brightness"));
			
			update();
			pixly.write(pixly.getBackBuffer());
			
			pixly.currentWorkspace = null;
			end();
			return true;
		}
		
		return false;
	}

	public void cancel() {
		// The preview never touched the back buffer, so re-reading it discards the shift.
		pixly.read(pixly.getBackBuffer());
		
		pixly.currentWorkspace = null;
		end();
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		if (slider.touchUp(x, y, pointer, button))
			return true;
		return false;
	}
	
	protected void update() {
		// The left half maps progress 0..0.5 to scale 0..1 and the right half maps 0.5..1 to
		// 1..max scale. For example, progress 0.75 with a max of 5 gives 1+4*0.5 = 3, and 0.5
		// gives 1, which means no change.
		float scale;
		if(slider.progress < 0.5f) {
			scale = slider.progress/0.5f;
		} else {
			scale = 1 + (((HUSL ? maxScaleHUSL : maxScaleHSB)-1)*((slider.progress-0.5f)/0.5f));
		}
		
		boolean selectionMode;
		int startX, startY, endX, endY;
		
		// With a selection, only its bounding rectangle is walked and only set pixels are changed;
		// satBack is refreshed from the back buffer first so unselected pixels show their original
		// values.
		if (pixly.selection.isEmpty()) {
			selectionMode = false;
			startX = startY = 0;
			endX = satBack.getWidth();
			endY = satBack.getHeight();
		} else {
			selectionMode = true;
			Rectangle selectionBoundaries = pixly.selection.getBoundaries();
			startX = (int) selectionBoundaries.x;
			startY = (int) selectionBoundaries.y;
			endX = (int)(selectionBoundaries.width)+startX;
			endY = (int)(selectionBoundaries.height)+startY;
			satBack.drawPixmap(pixly.getBackBuffer(), 0, 0);
		}
		for (int y = startY; y < endY; y++) {
			for (int x = startX; x < endX; x++) {
				if (!selectionMode || pixly.selection.isPixelSet(x, y)) {
					// Pixels equal to the secondary colour stay that colour instead of being
					// shifted.
					if (pixly.getBackBuffer().getPixel(x, y) == pixly.secondaryColorRGBA) {
						tmp.set(pixly.secondaryColor);
					} else {
						if (HUSL) {
							hsb.set(
									precalcHUSL[(satBack.getWidth()*y+x)*4+0], 
									precalcHUSL[(satBack.getWidth()*y+x)*4+1], 
									precalcHUSL[(satBack.getWidth()*y+x)*4+2]
								);
							// HUSL lightness is on a 0..100 scale, so it is clamped to 100,
							// whereas HSB brightness is clamped to 1.
							hsb.z = Math.max(0, Math.min(100, hsb.z*scale));
							ColorUtil.HUSLtoRGB(tmp, hsb);
							// Alpha comes from the cache, so the shift never changes transparency.
							tmp.a = precalcHUSL[(satBack.getWidth()*y+x)*4+3];
						} else {
							hsb.set(
									precalcHSB[(satBack.getWidth()*y+x)*4+0], 
									precalcHSB[(satBack.getWidth()*y+x)*4+1], 
									precalcHSB[(satBack.getWidth()*y+x)*4+2]
								);
							hsb.z = Math.max(0, Math.min(1, hsb.z*scale));
							ColorUtil.HSBtoRGB(tmp, hsb);
							tmp.a = precalcHSB[(satBack.getWidth()*y+x)*4+3];
						}
					}
					satBack.drawPixel(x, y, Color.rgba8888(tmp));
				}
			}
		}

		pixly.read(satBack);
	}
	
	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		if (slider.touchDragged(x, y, pointer))
			return true;
		return false;
	}

	@Override
	public boolean mouseMoved(int x, int y) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		if (slider.scrolled(amountX, amount))
			return true;
		return false;
	}

	@Override
	public void draw(SpriteBatch batch, ShapeRenderer renderer) {
		batch.begin();
		okButton.draw(batch);
		cancelButton.draw(batch);
		modeButton.draw(batch);
		batch.end();
		
		slider.draw(batch, renderer);
	}

	@Override
	public void start() {
		// Blending.None makes drawPixel replace pixels, alpha included, instead of blending onto
		// them.
		satBack = new Pixmap(pixly.imageWidth, pixly.imageHeight, pixly.getBackBuffer().getFormat());
		satBack.setBlending(Pixmap.Blending.None);
		okButton.setText("好");
		cancelButton.setText("取消");
		modeButton.setText(HUSL ? "HUSL" : "HSB");
		recalcSize();
		// Progress 0.5 is scale 1, so the slider opens with no change.
		slider.progress = 0.5f;
		
		precalcHSB = new float[pixly.imageWidth*4*pixly.imageHeight];
		precalcHUSL = new float[pixly.imageWidth*4*pixly.imageHeight];
		
		// smallest non-zero brightness decides how far the image can be brightened
		float min = 1, minHUSL = 1;
		for (int y = 0; y < pixly.imageHeight; y++) {
			for (int x = 0; x < pixly.imageWidth; x++) {
				Color.rgba8888ToColor(tmp, pixly.getBackBuffer().getPixel(x, y));
				ColorUtil.RGBtoHSB(hsb, tmp);
				// Black pixels are skipped because scaling cannot brighten them; if every pixel is
				// black, min stays 1 and the max scale is 1.
				if (hsb.z != 0 && hsb.z < min) min = hsb.z;
				
				precalcHSB[(pixly.imageWidth*y+x)*4+0] = hsb.x;
				precalcHSB[(pixly.imageWidth*y+x)*4+1] = hsb.y;
				precalcHSB[(pixly.imageWidth*y+x)*4+2] = hsb.z;
				precalcHSB[(pixly.imageWidth*y+x)*4+3] = tmp.a;
				
				ColorUtil.RGBtoHUSL(hsb, tmp);
				// HUSL lightness is divided by 100 so its minimum is measured on the same 0..1
				// range as HSB.
				if (hsb.z != 0 && hsb.z/100f < minHUSL) minHUSL = hsb.z/100f;
				precalcHUSL[(pixly.imageWidth*y+x)*4+0] = hsb.x;
				precalcHUSL[(pixly.imageWidth*y+x)*4+1] = hsb.y;
				precalcHUSL[(pixly.imageWidth*y+x)*4+2] = hsb.z;
				precalcHUSL[(pixly.imageWidth*y+x)*4+3] = tmp.a;
			}
		}
		maxScaleHSB = 1f/min;
		maxScaleHUSL = 1f/minHUSL;
	}
	
	@Override
	public void end() {
		// After this, update must not run until start allocates the caches and satBack again.
		precalcHSB = null;
		precalcHUSL = null;
		satBack.dispose();
	}
}
