/*
 * Interactive hue rotation with the same flow: start caches each pixel's HSB and HUSL components
 * plus alpha, update rotates every cached hue by the slider offset into the private Pixmap satBack
 * and shows it through pixly.read, confirming reapplies the shift after a snapshot and writes it
 * to the back buffer, and cancel re-reads the untouched back buffer. Widget placement lives in
 * recalcSize, which start calls, so layout follows the current screen size. start must run before
 * update; end drops the caches and disposes satBack.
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

public class ShiftHue extends Workspace {
	/**
	 * Four floats per pixel (hue, saturation, brightness, alpha) at (width * y + x) * 4; alpha is
	 * kept because update rebuilds each colour from this cache alone.
	 */
	float[] precalcHSB;
	/**
	 * Same layout for HUSL, where hue is in degrees.
	 */
	float[] precalcHUSL;
	Pixmap satBack;
	boolean HUSL = false;

	Color tmp = new Color();
	Vector3 hsb = new Vector3();

	/**
	 * Rectangles are set in recalcSize, not here.
	 */
	SimpleButton okButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
	SimpleButton cancelButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
	SimpleButton modeButton;

	VisualSlider slider;

	public ShiftHue(Pixly pixly) {
		super(pixly);

		ShaderProgram hueShader = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/hue.frag"));
		if (!hueShader.isCompiled()) {
			Gdx.app.error("色调着色器无法加载", hueShader.getLog());
		}

		modeButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		slider = add(new VisualSlider(hueShader, Util.dp8, Util.dp8, Gdx.graphics.getWidth() - Util.dp16), Widget.MIDDLE_PRIORITY);

		slider.callback = new VisualSlider.VSCallback() {
			// Handed to the shader unchanged as u_origin each time the slider sets its parameters.
			Vector3 values = new Vector3(0.38f, 0.8f, 0.85f);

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
				// Progress 0..1 maps to -180..180 degrees; 0.5 shows 0°.
				return String.valueOf(Math.round(amount * 360 - 180)) + "°";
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
		// Ok goes to the top-right corner, cancel to its left, and mode to the bottom-left just
		// above the slider.
		okButton.setRect(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, Util.dp48phi2,
				Util.dp48);
		cancelButton.setRect(Gdx.graphics.getWidth() - Util.dp8 * 2f - Util.dp48phi2 * 2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48,
				Util.dp48phi2, Util.dp48);
		modeButton.setRect(Util.dp8, Util.dp16 + Util.dp48, Util.dp48phi2, Util.dp48);
		slider.rect.x = Util.dp8;
		slider.rect.y = Util.dp8;
		slider.rect.width = Gdx.graphics.getWidth() - Util.dp16;
		// The slider mesh is rebuilt so it matches the rectangle just changed.
		slider.recreateMesh();
		super.recalcSize();
		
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
		if (slider.touchDown(screenX, screenY, pointer, button)) {
			return true;
		}
		// Touch y counts from the top while button rectangles count from the bottom, so it is
		// flipped.
		float tdy = Gdx.graphics.getHeight() - screenY;
		if (modeButton.inside(screenX, tdy)) {
			HUSL = !HUSL;
			modeButton.setText(HUSL ? "HUSL" : "HSB");
			// Switching modes reruns update from the cached values, so shifts never build on
			// earlier ones.
			update();
		} else if (cancelButton.inside(screenX, tdy)) {
			cancel();
			return true;
		} else if (okButton.inside(screenX, tdy)) {
			// The original image is shown again before the snapshot is registered, then update
			// reapplies the shift and write stores it.
			pixly.read(pixly.getBackBuffer());
			pixly.mementoManager.registerSnapshot("Hue shift", pixly.atlases.get("MainMenu").get("hueshift"));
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
		// Offset as a fraction of a full turn, -0.5..0.5: progress 0.25 gives -0.25, or -90°.
		float add = (slider.progress - 0.5f);
		int i, left, y, right, bottom;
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
			// With a selection, satBack is reset from the back buffer so pixels outside the mask
			// stay original, and i = 1 makes the loop test the mask.
			satBack.drawPixmap(pixly.getBackBuffer(), 0, 0);
			i = 1;
		}
		for (; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				if (i == 0 || pixly.selection.isPixelSet(x, y)) {
					if (HUSL) {
						hsb.set(precalcHUSL[(satBack.getWidth() * y + x) * 4 + 0],
								precalcHUSL[(satBack.getWidth() * y + x) * 4 + 1],
								precalcHUSL[(satBack.getWidth() * y + x) * 4 + 2]);
						// Degrees to a fraction of a turn so the shared offset applies.
						hsb.x /= 360f;
						hsb.x += add;
						// Adding 1 before the modulo keeps the result positive for cached hues
						// from 0° up: 300° with +0.3 gives 1.1333, then 0.1333 or 48°; 30° with
						// -0.25 gives -0.1667, then 0.8333 or 300°.
						hsb.x = (hsb.x+1)%1f;
						hsb.x *= 360f;
						ColorUtil.HUSLtoRGB(tmp, hsb);
						// Alpha comes from the cache, not from the conversion.
						tmp.a = precalcHUSL[(satBack.getWidth() * y + x) * 4 + 3];
					} else {
						hsb.set(precalcHSB[(satBack.getWidth() * y + x) * 4 + 0],
								precalcHSB[(satBack.getWidth() * y + x) * 4 + 1],
								precalcHSB[(satBack.getWidth() * y + x) * 4 + 2]);
						// The HSB hue is already a fraction, so the offset is added directly.
						hsb.x += add;
						ColorUtil.HSBtoRGB(tmp, hsb);
						tmp.a = precalcHSB[(satBack.getWidth() * y + x) * 4 + 3];
					}
					satBack.drawPixel(x, y, Color.rgba8888(tmp));
				}
			}
		}

		// Shows the shifted image; the back buffer itself is left as it was.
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
		satBack = new Pixmap(pixly.imageWidth, pixly.imageHeight, pixly.getBackBuffer().getFormat());
		satBack.setBlending(Pixmap.Blending.None);
		okButton.setText("好");
		cancelButton.setText("取消");
		modeButton.setText(HUSL ? "HUSL" : "HSB");
		// Lays out the widgets for the current screen before anything is drawn.
		recalcSize();
		slider.progress = 0.5f;
		precalcHSB = new float[pixly.imageWidth * 4 * pixly.imageHeight];
		precalcHUSL = new float[pixly.imageWidth * 4 * pixly.imageHeight];
		for (int y = 0; y < pixly.imageHeight; y++) {
			for (int x = 0; x < pixly.imageWidth; x++) {
				Color.rgba8888ToColor(tmp, pixly.getBackBuffer().getPixel(x, y));
				ColorUtil.RGBtoHSB(hsb, tmp);
				precalcHSB[(pixly.imageWidth * y + x) * 4 + 0] = hsb.x;
				precalcHSB[(pixly.imageWidth * y + x) * 4 + 1] = hsb.y;
				precalcHSB[(pixly.imageWidth * y + x) * 4 + 2] = hsb.z;
				// Alpha is stored alongside, since neither conversion returns it.
				precalcHSB[(pixly.imageWidth * y + x) * 4 + 3] = tmp.a;
				ColorUtil.RGBtoHUSL(hsb, tmp);
				precalcHUSL[(pixly.imageWidth * y + x) * 4 + 0] = hsb.x;
				precalcHUSL[(pixly.imageWidth * y + x) * 4 + 1] = hsb.y;
				precalcHUSL[(pixly.imageWidth * y + x) * 4 + 2] = hsb.z;
				precalcHUSL[(pixly.imageWidth * y + x) * 4 + 3] = tmp.a;
			}
		}
	}

	@Override
	public void end() {
		// After end the workspace needs start again before update can run.
		precalcHSB = null;
		precalcHUSL = null;
		satBack.dispose();
	}
}
