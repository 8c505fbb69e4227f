/*
 * Interactive contrast adjustment: start caches each pixel's HSB and HUSL components and the
 * image's mean brightness in each model, and every slider change, mode toggle or confirm runs
 * update, which pushes brightness away from or toward that mean along a power curve and shows the
 * result through pixly.read. All edits go into the private Pixmap satBack, so the back buffer
 * keeps the untouched image until the confirm button writes the final result with pixly.write;
 * cancel only re-reads the back buffer. start must run before update, and end releases the caches
 * and satBack.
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

public class ShiftContrast extends Workspace {
	/**
	 * Three floats per pixel in row-major order (hue, saturation, brightness as RGBtoHSB returns
	 * them), indexed as (width * y + x) * 3.
	 */
	float[] precalcHSB;
	/**
	 * Same layout for HUSL; the third value is lightness on the 0..100 scale, which is why start
	 * and update divide it by 100.
	 */
	float[] precalcHUSL;
	/**
	 * Working image that update draws pixel by pixel and shows in place of the back buffer;
	 * created in start and disposed in end.
	 */
	Pixmap satBack;
	boolean HUSL = false;

	Color tmp = new Color();
	Vector3 hsb = new Vector3();

	/**
	 * Mean brightness (HSB) and mean lightness scaled to 0..1 (HUSL) over the whole image,
	 * recomputed in start; each is the fixed point of the contrast curve.
	 */
	float mediumHSB = 10f, mediumHUSL = 10f;

	/**
	 * Rectangles come from the screen size at construction: ok sits in the top-right corner and
	 * cancel one button width and margin to its left.
	 */
	SimpleButton okButton = add(new SimpleButton(new Rectangle(Gdx.graphics.getWidth()-Util.dp8-Util.dp48phi2,Gdx.graphics.getHeight()-Util.dp8-Util.dp48,Util.dp48phi2,Util.dp48)),Widget.MIDDLE_PRIORITY);
	SimpleButton cancelButton = add(new SimpleButton(new Rectangle(Gdx.graphics.getWidth()-Util.dp8*2f-Util.dp48phi2*2,Gdx.graphics.getHeight()-Util.dp8-Util.dp48,Util.dp48phi2,Util.dp48)),Widget.MIDDLE_PRIORITY);
	SimpleButton modeButton;
	
	VisualSlider slider;
	
	public ShiftContrast(Pixly pixly) {
		super(pixly);
		
		// The shader only paints the slider; a compile failure is logged and construction goes on.
		ShaderProgram brightnessShader = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/brightness.frag"));
		if (!brightnessShader.isCompiled()) {
			Gdx.app.error("明度着色器无法加载", brightnessShader.getLog());
		}
		
		modeButton = add(new SimpleButton(new Rectangle(Util.dp8,Util.dp16+Util.dp48,Util.dp48phi2,Util.dp48)),Widget.MIDDLE_PRIORITY);
		slider = add(new VisualSlider(brightnessShader,Util.dp8,Util.dp8,Gdx.graphics.getWidth()-Util.dp16),Widget.MIDDLE_PRIORITY);
		
		slider.callback = new VisualSlider.VSCallback() {
			// Handed to the shader unchanged as u_origin each time the slider sets its parameters.
			Vector3 values = new Vector3(0, 0, 0.5f);

			@Override
			public void valueChanged(float amount) {
				update();
			}

			@Override
			public void setShaderParams(ShaderProgram shader) {
				shader.setUniformf("u_origin", values);
			}

			@Override
			public String getFormattedValue(float amount) {
				// Progress 0..1 maps to a label from -10 to 10; 0.5 shows 0, the neutral setting.
				return String.valueOf(Math.round(amount * 20 - 10) );
			}

			@Override
			public boolean formatsValue() {
				return true;
			}
		};
	}
	
	@Override
	public void dispose() {
		// Only the slider is released here; satBack and the caches are freed in end.
		slider.dispose();
	}


	@Override
	public boolean keyDown(int keycode) {
		if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
			cancel();
			return true;
		} else {
			return false;
		}
	}


	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// The slider is asked first, so a touch it takes never reaches the buttons.
		if (slider.touchDown(screenX, screenY, pointer, button)) {
			return true;
		}
		// Touch y counts from the top while button rectangles count from the bottom, so it is
		// flipped.
		float tdy = Gdx.graphics.getHeight() - screenY;
		if (modeButton.inside(screenX, tdy)) {
			// Switching modes reruns update from the cached values, so results never build on
			// earlier edits.
			HUSL = !HUSL;
			modeButton.setText(HUSL ? "HUSL" : "HSB");
			update();
		} else if (cancelButton.inside(screenX, tdy)) {
			cancel();
			return true;
		} else if (okButton.inside(screenX, tdy)) {
			// The original image is shown again before the snapshot is registered, then update
			// reapplies the curve and write stores it; progress exactly 0.5 is labelled as a gain.
			pixly.read(pixly.getBackBuffer());
			pixly.mementoManager.registerSnapshot(slider.progress<0.5f ? "Contrast Loss" : "Contrast Gain", pixly.atlases.get("MainMenu").get("brightness"));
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
		// Progress 0..1 becomes -10..10 and then an exponent: 0.75 gives 5 and so 6, 0.25 gives -5
		// and so 1/6, and 0.5 gives 1, which leaves every value as it was.
		float effectiveContrast = (slider.progress * 20 - 10);
		// negative slider values become exponents between 0 and 1
		if (effectiveContrast < 0) {
			effectiveContrast = 1 / (1 - effectiveContrast);
		} else {
			effectiveContrast += 1;
		}
		int i,left,y,right,bottom;
		// With no selection every pixel is rewritten, so satBack needs no refresh; with one,
		// satBack is first reset from the back buffer so pixels outside the mask keep their
		// original values, only the bounding rectangle is scanned, and i = 1 makes the loop test
		// the mask.
		if (pixly.selection.isEmpty()) {
			right = satBack.getWidth();
			bottom = satBack.getHeight();
			left = 0;
			y = 0;
			i = 0;
		} else {
			Rectangle r = pixly.selection.getBoundaries();
			left = (int) r.x;
			y = (int) r.y;
			right = (int) r.width + left;
			bottom = (int) r.height + y;
			satBack.drawPixmap(pixly.getBackBuffer(), 0, 0);
			i = 1;
		}
		for (; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				if (i == 0 || pixly.selection.isPixelSet(x, y)) {
					if (HUSL) {
						// satBack has the image's width, so this index matches the layout written
						// in start.
						hsb.set(precalcHUSL[(satBack.getWidth() * y + x) * 3 + 0], precalcHUSL[(satBack.getWidth() * y + x) * 3 + 1], precalcHUSL[(satBack.getWidth() * y + x) * 3 + 2]);
						hsb.z /= 100f;
						// The curve m * (z / m)^e raises values above the mean m and lowers those
						// below it when e > 1: m = 0.5, z = 0.25, e = 2 gives 0.125; results are
						// clamped to 0..1.
						hsb.z = Math.max(0, Math.min(1, mediumHUSL * (float) Math.pow(hsb.z / mediumHUSL, effectiveContrast)));
						// Back to the 0..100 scale that HUSLtoRGB receives.
						hsb.z *= 100f;
						ColorUtil.HUSLtoRGB(tmp, hsb);
					} else {
						hsb.set(precalcHSB[(satBack.getWidth() * y + x) * 3 + 0], precalcHSB[(satBack.getWidth() * y + x) * 3 + 1], precalcHSB[(satBack.getWidth() * y + x) * 3 + 2]);
						hsb.z = Math.max(0, Math.min(1, mediumHSB * (float) Math.pow(hsb.z / mediumHSB, effectiveContrast)));
						ColorUtil.HSBtoRGB(tmp, hsb);
					}
					// the conversions build only the colour: alpha stays the pixel's own
					tmp.a = (pixly.getBackBuffer().getPixel(x, y) & 0xff) / 255f;
					satBack.drawPixel(x, y, Color.rgba8888(tmp));
				}
			}
		}
		
		// Shows the adjusted image; the back buffer itself is left as it was.
		pixly.read(satBack);
	}
	
	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if (slider.touchUp(screenX, screenY, pointer, button)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		if (slider.touchDragged(screenX, screenY, pointer)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		if (slider.scrolled(amountX, amount)) {
			return true;
		}
		return false;
	}

	@Override
	public void draw(SpriteBatch batch, ShapeRenderer shapeRenderer) {
		batch.begin();
		okButton.draw(batch);
		cancelButton.draw(batch);
		modeButton.draw(batch);
		batch.end();
		slider.draw(batch, shapeRenderer);
	}

	@Override
	public void start() {
		// Same size and format as the back buffer; with blending off, drawPixel replaces the
		// pixel, alpha included, instead of compositing over it.
		satBack = new Pixmap(pixly.imageWidth, pixly.imageHeight, pixly.getBackBuffer().getFormat());
		satBack.setBlending(Pixmap.Blending.None);
		okButton.setText("好");
		cancelButton.setText("取消");
		modeButton.setText(HUSL ? "HUSL" : "HSB");
		// Each session starts at the neutral setting.
		slider.progress = 0.5f;
		precalcHSB = new float[pixly.imageWidth * 3 * pixly.imageHeight];
		precalcHUSL = new float[pixly.imageWidth * 3 * pixly.imageHeight];
		// Both sums start at zero and become means once the scan ends.
		mediumHSB = mediumHUSL = 0;
		for (int y = 0; y < pixly.imageHeight; y++) {
			for (int x = 0; x < pixly.imageWidth; x++) {
				Color.rgba8888ToColor(tmp, pixly.getBackBuffer().getPixel(x, y));
				ColorUtil.RGBtoHSB(hsb, tmp);
				mediumHSB += hsb.z;
				precalcHSB[(pixly.imageWidth * y + x) * 3 + 0] = hsb.x;
				precalcHSB[(pixly.imageWidth * y + x) * 3 + 1] = hsb.y;
				precalcHSB[(pixly.imageWidth * y + x) * 3 + 2] = hsb.z;
				ColorUtil.RGBtoHUSL(hsb, tmp);
				// Lightness is summed as a 0..1 fraction to match the scale update compares it on.
				mediumHUSL += hsb.z/100f;
				precalcHUSL[(pixly.imageWidth * y + x) * 3 + 0] = hsb.x;
				precalcHUSL[(pixly.imageWidth * y + x) * 3 + 1] = hsb.y;
				precalcHUSL[(pixly.imageWidth * y + x) * 3 + 2] = hsb.z;
			}
		}
		// An image with no pixels would give 0/0 here, which is NaN.
		mediumHSB /= (pixly.imageWidth * pixly.imageHeight);
		mediumHUSL /= (pixly.imageWidth * pixly.imageHeight);
	}

	@Override
	public void end() {
		// After end the workspace needs start again before update can run.
		precalcHSB = null;
		precalcHUSL = null;
		satBack.dispose();
	}
}
