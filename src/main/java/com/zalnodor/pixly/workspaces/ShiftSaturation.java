/*
 * Applies an adjustable saturation change to the image or to the pixels of the current selection,
 * and shows a live preview. start converts every back-buffer pixel once into HSB and HUSL form and
 * works out how far saturation may be raised. Each slider move or mode toggle then calls update,
 * which rescales saturation from those cached values into the satBack pixmap and passes it to
 * pixly.read. OK reloads the back buffer, registers an undo snapshot, re-applies the change and
 * writes it back, while cancel only reloads the back buffer.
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

public class ShiftSaturation extends Workspace {
	VisualSlider slider;
	Pixmap satBack;
	
	/**
	 * Four floats per image pixel in row-major order at (y*width+x)*4: hue, saturation, brightness
	 * and alpha. Filled in start and released in end, so update only works between the two.
	 */
	float[] precalcHSB;
	boolean HUSL = false;
	/**
	 * Same layout as precalcHSB, but saturation and lightness are on a 0–100 scale, as the
	 * divisions by 100 in update and start expect.
	 */
	float[] precalcHUSL;
	Color tmp = new Color();
	Vector3 hsb = new Vector3();
	/**
	 * Saturation factor at the slider's right end. start resets it to 1 divided by the smallest
	 * non-zero value, so it is at least 1.
	 */
	float maxScaleHSB = 10f;
	float maxScaleHUSL = 10f;
	
	SimpleButton okButton, cancelButton;
	SimpleButton modeButton;

	public ShiftSaturation(final Pixly pixly) {
		super(pixly);
		
		ShaderProgram desaturateProgram = new ShaderProgram(
				Gdx.files.internal("data/hsb.vert"),
				Gdx.files.internal("data/saturation.frag"));
		if (!desaturateProgram.isCompiled())
			Gdx.app.error("饱和度着色器无法加载", desaturateProgram.getLog());
		
		//create the ok, cancel and mode buttons
		okButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		cancelButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		modeButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);

		// this slider updates the saturation preview
		slider = add(new VisualSlider(desaturateProgram, 0, 0, 0), Widget.MIDDLE_PRIORITY);
		slider.callback = new VisualSlider.VSCallback() {
			// Fixed colour that is handed to the slider shader as u_origin every time it is drawn;
			// it does not depend on the image.
			Vector3 values = new Vector3(38f/100f, 80f/100f, 85f/100f);
			
			@Override
			public void valueChanged(float p) {
				update();
			}
			
			@Override
			public void setShaderParams(ShaderProgram shader) {
				shader.setUniformf("u_origin", values);
			}

			@Override
			public String getFormattedValue(float p) {
				// Matches the scale in update. With maxScaleHSB 4, p 0.25 shows "50%" and p 0.75
				// shows (3*0.5+1)*100 = "250%".
				return String.valueOf(p < 0.5f ? Math.round((p / 0.5f) * 100f) : Math.round(
						(((HUSL ? maxScaleHUSL : maxScaleHSB) - 1f)
								* ((p - 0.5f) / (1f - 0.5f)) + 1f) * 100f))
						+ "%";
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
		okButton.setRect(
				Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2,
				Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, 
				Util.dp48phi2,
				Util.dp48);
		cancelButton.setRect(
				Gdx.graphics.getWidth() - Util.dp8 * 2 - Util.dp48phi2 * 2,
				Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, 
				Util.dp48phi2,
				Util.dp48);
		modeButton.setRect(
				Util.dp8,
				Util.dp16 + Util.dp48, 
				Util.dp48phi2,
				Util.dp48);

		slider.rect.x = Util.dp8;
		slider.rect.y = Util.dp8;
		slider.rect.width = Gdx.graphics.getWidth() - Util.dp16;
		// The slider width depends on the screen size, so its mesh is rebuilt after each resize.
		slider.recreateMesh();

		super.recalcSize();
	}
	
	@Override
	public boolean keyDown(int keycode) {
		if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
			cancel();
			return true;
		} else
			return false;
	}
	
	@Override
	public boolean touchDown(int screenX, final int screenY, int pointer, int button) {
		// The slider gets the touch before any button does.
		if (slider.touchDown(screenX, screenY, pointer, button))
			return true;
		// Button rectangles use a bottom-left origin, while screenY counts from the top.
		float my = Gdx.graphics.getHeight() - screenY;
		if (modeButton.inside(screenX, my)) {
			HUSL = !HUSL;
			modeButton.setText(HUSL ? "HUSL" : "HSB");
			update();
		} else if (cancelButton.inside(screenX, my)) {
			cancel();
			return true;
		} else if (okButton.inside(screenX, my)) {
			// The untouched back buffer is reloaded before the snapshot, so the snapshot holds the
			// image before the change; update then re-applies it and the result is written to the
			// back buffer.
			pixly.read(pixly.getBackBuffer());

			pixly.mementoManager.registerSnapshot(slider.progress < 0.5f ? "Desaturate" : "Saturate", pixly.atlases.get("MainMenu").get("desaturate"));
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
		float scale;
		// The left half of the slider scales linearly from 0 to 1 (0.25 gives 0.5). The right half
		// scales from 1 to the maximum (0.75 with a maximum of 3 gives 2).
		if (slider.progress < 0.5f)
			scale = (slider.progress / 0.5f);
		else
			scale = ((HUSL ? maxScaleHUSL : maxScaleHSB) - 1f)
					* ((slider.progress - 0.5f) / (1f - 0.5f)) + 1f;
		int startx = 0, starty = 0, endx, endy;
		boolean useSelection = false;
		// With no selection every pixel is rewritten, so satBack needs no reset.
		if (pixly.selection.isEmpty()) {
			endx = satBack.getWidth();
			endy = satBack.getHeight();
		} else {
			useSelection = true;
			Rectangle rec = pixly.selection.getBoundaries();
			startx = (int)rec.x;
			starty = (int)rec.y;
			endx = (int)rec.width + startx;
			endy = (int)rec.height + starty;
			// Copies the original back into satBack, so pixels outside the selection mask, or left
			// over from an earlier call, show their original colour.
			satBack.drawPixmap(pixly.getBackBuffer(), 0, 0);
		}
		for (int y = starty; y < endy; y++) {
			for (int x = startx; x < endx; x++) {
				if (useSelection && !pixly.selection.isPixelSet(x, y))
					continue;
				if (HUSL) {
					hsb.set(
							precalcHUSL[(y*satBack.getWidth()+x)*4+0],
							precalcHUSL[(y*satBack.getWidth()+x)*4+1],
							precalcHUSL[(y*satBack.getWidth()+x)*4+2]);
					// HUSL saturation is scaled on a 0–1 basis and clamped there. For example, 40
					// with scale 2 becomes min(1, 0.8)*100 = 80.
					hsb.y = Math.min(1f, (hsb.y/100f)*scale);
					hsb.y *= 100f;
					ColorUtil.HUSLtoRGB(tmp, hsb);
					tmp.a = precalcHUSL[(y*satBack.getWidth()+x)*4+3];
				} else {
					hsb.set(
							precalcHSB[(y*satBack.getWidth()+x)*4+0],
							precalcHSB[(y*satBack.getWidth()+x)*4+1],
							precalcHSB[(y*satBack.getWidth()+x)*4+2]);
					hsb.y = Math.min(1f, hsb.y*scale);
					ColorUtil.HSBtoRGB(tmp, hsb);
					tmp.a = precalcHSB[(y*satBack.getWidth()+x)*4+3];
				}
				// Alpha comes from the cache, because the colour conversions carry only three
				// channels.
				satBack.drawPixel(x, y, Color.rgba8888(tmp));
			}
		}
		// Loads the preview into pixly; the back buffer itself is left unchanged.
		pixly.read(satBack);
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		if (slider.touchDragged(screenX, screenY, pointer))
			return true;
		return false;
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
		if (slider.touchUp(screenX, screenY, pointer, button))
			return true;
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		if (slider.scrolled(amountX, amount))
			return true;
		return false;
	}
	
	@Override
	public void draw(SpriteBatch batch, ShapeRenderer shapeRenderer) {
		//draw the buttons
		batch.begin();
		okButton.draw(batch);
		cancelButton.draw(batch);
		modeButton.draw(batch);
		batch.end();

		//draw the slider
		slider.draw(batch, shapeRenderer);
	}

	@Override
	public void start() {
		// No blending, so drawPixel stores each RGBA value exactly instead of mixing it with what
		// is already there.
		satBack = new Pixmap(pixly.imageWidth, pixly.imageHeight, pixly.getBackBuffer().getFormat());
		satBack.setBlending(Pixmap.Blending.None);

		//update the buttons
		okButton.setText("好");
		cancelButton.setText("取消");
		modeButton.setText(HUSL ? "HUSL" : "HSB");
		recalcSize();

		// The midpoint gives a scale of 1, so the first preview matches the image.
		slider.progress = .5f;

		precalcHSB = new float[pixly.imageWidth*4*pixly.imageHeight];
		precalcHUSL = new float[pixly.imageWidth*4*pixly.imageHeight];
		// smallest non-zero brightness/lightness, used to cap the saturation scale
		float minV = 1;
		float minL = 1;
		for (int y = 0; y < pixly.imageHeight; y++) {
			for (int x = 0; x < pixly.imageWidth; x++) {
				Color.rgba8888ToColor(tmp, pixly.getBackBuffer().getPixel(x, y));
				ColorUtil.RGBtoHSB(hsb, tmp);
				// Black pixels are skipped, so minV stays above zero and 1/minV is finite; if
				// every pixel is black, minV stays 1 and the maximum scale is 1.
				if (hsb.z != 0) {
					if (hsb.z < minV)
						minV = hsb.z;
				}
				precalcHSB[(y*pixly.imageWidth+x)*4+0] = hsb.x;
				precalcHSB[(y*pixly.imageWidth+x)*4+1] = hsb.y;
				precalcHSB[(y*pixly.imageWidth+x)*4+2] = hsb.z;
				precalcHSB[(y*pixly.imageWidth+x)*4+3] = tmp.a;

				ColorUtil.RGBtoHUSL(hsb, tmp);
				if (hsb.z != 0) {
					if (hsb.z/100f < minL)
						minL = hsb.z/100f;
				}
				precalcHUSL[(y*pixly.imageWidth+x)*4+0] = hsb.x;
				precalcHUSL[(y*pixly.imageWidth+x)*4+1] = hsb.y;
				precalcHUSL[(y*pixly.imageWidth+x)*4+2] = hsb.z;
				precalcHUSL[(y*pixly.imageWidth+x)*4+3] = tmp.a;
			}
		}
		// For example, a darkest non-black brightness of 0.25 allows saturation to be scaled up to
		// 4 times.
		maxScaleHSB = 1f/minV;
		maxScaleHUSL = 1f/minL;
	}

	@Override
	public void end() {
		precalcHSB = null;
		precalcHUSL = null;
		// satBack is recreated in each start, so it is freed here rather than in dispose.
		satBack.dispose();
	}
}
