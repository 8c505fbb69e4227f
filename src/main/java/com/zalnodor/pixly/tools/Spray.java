/*
 * Spray brush that scatters random pixels inside an elliptical area around the pointer. On press
 * it picks the primary or secondary color and precomputes the pixel offsets of a filled ellipse
 * sized from the current brush. It sprays at the press point, and on each drag it sprays at every
 * step of a Bresenham line from the last position. Each sprayed pixel gets its color jittered
 * first in HSB and then in RGB by the variation settings. Pixels are drawn into the tool buffer,
 * which is then plotted onto the texture at the current opacity. The constructor links seven
 * option sliders to the public settings, and putPixel reads those settings on every call.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.ColorUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public class Spray extends Tool{
	/**
	 * Reused for every plot call, so that (1,1,1,opacity) is passed without allocating a new
	 * Color.
	 */
	Color multiplier = new Color(1f,1f,1f,1f);
	/**
	 * Filled with set() at press, so the stroke keeps the values the color had when it started.
	 */
	Color usingColor = new Color();

	boolean drawing = false;

	/**
	 * Ranges from 0 to 1 and is snapped to steps of 1/29 by the first slider.
	 */
	public float speed = 0.5f;
	/**
	 * Counts the putPixel calls to skip between sprays, from 0 to 50 in quarter steps. See
	 * putPixel for how it is used.
	 */
	public float interval = 0;
	/**
	 * Ranges from 0 to 1 and is applied as plus or minus half of it in hue turns, so 1 gives plus
	 * or minus 180 degrees.
	 */
	public float hueVariation = 0;
	public float satVariation = 0;
	public float bnsVariation = 0;
	
	/**
	 * Added straight to the 0..1 RGB channels after the HSB jitter, in plus or minus this amount.
	 */
	public float redVariation = 0;
	public float greenVariation = 0;
	public float blueVariation = 0;
	
	// Calculated
	IntArray points = new IntArray();
	/**
	 * The number of random picks per spray call, computed in press from the point count and speed.
	 */
	private int iterationAmount;
	/**
	 * The ellipse is plotted from 0,0 up to size-1, and subtracting this centers it on the
	 * pointer. With brush 10, offset 5 moves the x range 0..9 to -5..4.
	 */
	private int offset;
	Color tmpColor = new Color();
	Vector3 tmpHSB = new Vector3();
	/**
	 * Sprays happen while this is at least 0. Each spray subtracts interval, and each skipped call
	 * adds 1.
	 */
	private float intervalCounting;
	
	/**
	 * The previous pointer position. drag draws its line from here.
	 */
	Vector2 last = new Vector2();
	/**
	 * Reset on press and increased only when a draw reports a change. changesMade reads it.
	 */
	int pixelsChanged = 0;
	Pixly pixly;
	OptionsWorkspace tO;

	public Spray(Pixly pixly) {
		this.pixly = pixly;
		myBrushSize = 10;
		icon = this.pixly.atlases.get("Toolbar").get("scatter");
		tO = new OptionsWorkspace(this.pixly, icon,getName());

		tO.registerVisualSlider(new VisualSlider.VSCallback() {

			@Override
			public void valueChanged(float value) {
				// Snaps speed to steps of 1/29, so the label's value*29+1 shows whole numbers from
				// 1 to 30.
				speed = Math.round(value*29.0f)/29.0f;
			}

			@Override
			public void setShaderParams(ShaderProgram s) {
				// Every slider sets the same two uniforms on the same shader, so all seven share
				// one look.
				s.setUniformf("u_off", 0);
				s.setUniformf("u_origin", 1,0,1);
			}

			@Override
			public String getFormattedValue(float value) {
				return "喷射速度:" + Math.round(value*29.0f + 1.0f);
			}

			@Override
			public boolean formatsValue() {
				return true;
			}

		}, this.pixly.colorDialog.colorSystems[1].getParameters()[2].shader, new OptionsWorkspace.PercentageCallback() {

			@Override
			public float get() {
				return speed;
			}

		});
		
		tO.registerVisualSlider(new VisualSlider.VSCallback() {

			@Override
			public void valueChanged(float value) {
				// Maps 0..1 to 0..50 and rounds to the nearest 0.25. For example, value 0.013
				// gives 0.65, times 4 is 2.6, which rounds to 3, giving 0.75.
				interval = Math.round((value*50.0f)*4)/4.0f;
			}

			@Override
			public void setShaderParams(ShaderProgram s) {
				s.setUniformf("u_off", 0);
				s.setUniformf("u_origin", 1,0,1);
			}

			@Override
			public String getFormattedValue(float value) {
				return "喷射时间间隔:" + Math.round((value*50.0f)*4)/4.0f;
			}

			@Override
			public boolean formatsValue() {
				return true;
			}

		}, this.pixly.colorDialog.colorSystems[1].getParameters()[2].shader, new OptionsWorkspace.PercentageCallback() {

			@Override
			public float get() {
				// The inverse of valueChanged, so the slider shows the stored interval as a
				// fraction.
				return interval/50.0f;
			}

		});
		tO.registerVisualSlider(new VisualSlider.VSCallback() {

			@Override
			public void valueChanged(float value) {
				hueVariation = value;
			}

			@Override
			public void setShaderParams(ShaderProgram s) {
				s.setUniformf("u_off", 0);
				s.setUniformf("u_origin", 1,0,1);
			}

			@Override
			public String getFormattedValue(float value) {
				// Times 180 matches putPixel's plus or minus value*0.5 of a full hue turn.
				return "色调噪点:" + Math.round(value*180) + "°";
			}

			@Override
			public boolean formatsValue() {
				return true;
			}

		}, this.pixly.colorDialog.colorSystems[1].getParameters()[2].shader, new OptionsWorkspace.PercentageCallback() {

			@Override
			public float get() {
				return hueVariation;
			}

		});


		tO.registerVisualSlider(new VisualSlider.VSCallback() {

			@Override
			public void valueChanged(float value) {
				satVariation = value;
			}

			@Override
			public void setShaderParams(ShaderProgram s) {
				s.setUniformf("u_off", 0);
				s.setUniformf("u_origin", 1,0,1);
			}

			@Override
			public String getFormattedValue(float value) {
				// The label is a percent, while putPixel adds plus or minus value in 0..1 before
				// clamping.
				return "饱和度变化:" + Math.round(value*100) + "%";
			}

			@Override
			public boolean formatsValue() {
				return true;
			}

		}, this.pixly.colorDialog.colorSystems[1].getParameters()[2].shader, new OptionsWorkspace.PercentageCallback() {

			@Override
			public float get() {
				return satVariation;
			}

		});
		
		tO.registerVisualSlider(new VisualSlider.VSCallback() {

			@Override
			public void valueChanged(float value) {
				bnsVariation = value;
			}

			@Override
			public void setShaderParams(ShaderProgram s) {
				s.setUniformf("u_off", 0);
				s.setUniformf("u_origin", 1,0,1);
			}

			@Override
			public String getFormattedValue(float value) {
				return "明度变化:" + Math.round(value*100) + "%";
			}

			@Override
			public boolean formatsValue() {
				return true;
			}

		}, this.pixly.colorDialog.colorSystems[1].getParameters()[2].shader, new OptionsWorkspace.PercentageCallback() {

			@Override
			public float get() {
				return bnsVariation;
			}

		});
		
		
		tO.registerVisualSlider(new VisualSlider.VSCallback() {

			@Override
			public void valueChanged(float value) {
				redVariation = value;
			}

			@Override
			public void setShaderParams(ShaderProgram s) {
				s.setUniformf("u_off", 0);
				s.setUniformf("u_origin", 1,0,1);
			}

			@Override
			public String getFormattedValue(float value) {
				// Times 255 shows the 0..1 channel offset on a 0..255 scale.
				return "Red Variation:" + Math.round(value*255);
			}

			@Override
			public boolean formatsValue() {
				return true;
			}

		}, this.pixly.colorDialog.colorSystems[1].getParameters()[2].shader, new OptionsWorkspace.PercentageCallback() {

			@Override
			public float get() {
				return redVariation;
			}

		});
		
		
		tO.registerVisualSlider(new VisualSlider.VSCallback() {

			@Override
			public void valueChanged(float value) {
				greenVariation = value;
			}

			@Override
			public void setShaderParams(ShaderProgram s) {
				s.setUniformf("u_off", 0);
				s.setUniformf("u_origin", 1,0,1);
			}

			@Override
			public String getFormattedValue(float value) {
				return "Green Variation:" + Math.round(value*255);
			}

			@Override
			public boolean formatsValue() {
				return true;
			}

		}, this.pixly.colorDialog.colorSystems[1].getParameters()[2].shader, new OptionsWorkspace.PercentageCallback() {

			@Override
			public float get() {
				return greenVariation;
			}

		});
		
		
		tO.registerVisualSlider(new VisualSlider.VSCallback() {

			@Override
			public void valueChanged(float value) {
				blueVariation = value;
			}

			@Override
			public void setShaderParams(ShaderProgram s) {
				s.setUniformf("u_off", 0);
				s.setUniformf("u_origin", 1,0,1);
			}

			@Override
			public String getFormattedValue(float value) {
				return "Blue Variation:" + Math.round(value*255);
			}

			@Override
			public boolean formatsValue() {
				return true;
			}

		}, this.pixly.colorDialog.colorSystems[1].getParameters()[2].shader, new OptionsWorkspace.PercentageCallback() {

			@Override
			public float get() {
				return blueVariation;
			}

		});
	}

	@Override
	public void press(float x, float y, int mbtn) {
		drawing = true;

		// On other platforms the button comes from the color dialog, so selection 0 acts as button
		// 1 (primary) and 1 as button 2 (secondary).
		if (Gdx.app.getType() != Application.ApplicationType.Desktop) mbtn = pixly.colorDialog.selectedColor + 1;

		// Any other button leaves usingColor as it was from the previous stroke.
		if (mbtn == 1) {
			usingColor.set(pixly.primaryColor);
		} else if (mbtn == 2) {
			usingColor.set(pixly.secondaryColor);
		}
		
		pixelsChanged = 0;

		// points holds flat x,y pairs, so the point count is size/2.
		points.clear();
		points.addAll(PlottingUtil.EllipsePlotting(0, 0, pixly.currentBrushSize-1 , pixly.currentBrushSize-1, true));
		offset = (int) ((float) pixly.currentBrushSize / 2);
		
		// itamount is 15% of the ellipse points. Speed 0 gives 1 pixel per call and speed 1 gives
		// itamount; for example 100 points at speed 0.5 gives round(1+14*0.5)=8. itamount is at
		// least 1, so small brushes still spray one pixel per call.
		int itamount = Math.max(1, Math.round((points.size/2) * (0.15f)));
		// The min keeps the loop at 0 when the ellipse has no points, even though itamount is at
		// least 1. This avoids random(0,-1) in putPixel.
		iterationAmount = Math.min(points.size/2, Math.round(1 + (itamount-1) * speed));
		
		// Reset so that the first call of each stroke sprays.
		intervalCounting = 0;

		Gdx.app.log("cbs", String.valueOf(pixly.currentBrushSize));
		Gdx.app.log("points.size", String.valueOf(points.size));

		Gdx.app.log("itamount", String.valueOf(iterationAmount));
		

		pixly.toolBuffer.begin();
		// Clears the tool buffer to the stroke's RGB with zero alpha, so nothing from an earlier
		// stroke remains.
		Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		Pixly.prepareBrush();
		// Sprayed pixels are drawn between continuousBrushStartFilled and continuousBrushEnd, the
		// same bracket that drag uses.
		pixly.continuousBrushStartFilled();
		putPixel((int) x,(int) y);
		pixly.continuousBrushEnd();
		
		pixly.toolBuffer.end();

		pixly.plotToolToTex(multiplier.set(1,1,1,pixly.getOpacity()));

		last.set(x,y);
	}

	private void putPixel(int xx, int yy) {
		// With interval 2, a call sprays and sets the counter to -2, the next two calls raise it
		// to -1 and then 0, and the call after that sprays again.
		if (intervalCounting >= 0) {
			for (int k = 0; k < iterationAmount; k++) {
				// MathUtils.random(int,int) includes both ends, so every point can be picked. The
				// same point can come up twice, which gives fewer distinct pixels.
				int index = MathUtils.random(0,(points.size/2)-1);
				tmpColor.set(usingColor);

				ColorUtil.RGBtoHSB(tmpHSB, tmpColor);
				
				tmpHSB.add(MathUtils.random(-hueVariation*0.5f, hueVariation*0.5f), MathUtils.random(-satVariation,satVariation), MathUtils.random(-bnsVariation,bnsVariation));
				// Wraps hue into 0..1. For example, 0.9+0.3=1.2 becomes 2.2%1=0.2, and
				// 0.1-0.3=-0.2 becomes 0.8.
				tmpHSB.x += 1f;
				tmpHSB.x %= 1f;
				// Saturation and brightness are clamped to 0..1 rather than wrapped.
				tmpHSB.y = Math.max(0f, Math.min(1f, tmpHSB.y));
				tmpHSB.z = Math.max(0f, Math.min(1f, tmpHSB.z));
				ColorUtil.HSBtoRGB(tmpColor, tmpHSB);
				
				// The RGB jitter is applied on top of the HSB result. Alpha gets 0 and is left as
				// it was.
				tmpColor.add(MathUtils.random(-redVariation, redVariation), MathUtils.random(-greenVariation,greenVariation), MathUtils.random(-blueVariation,blueVariation), 0);

				// Ellipse offsets are added to the pointer pixel. The count rises only when
				// continuousBrushDrawSingle returns true.
				pixelsChanged += pixly.continuousBrushDrawSingle(xx - offset + points.get(index*2), yy - offset + points.get(index*2 +1), tmpColor) ? 1 : 0;
				
			}

			intervalCounting -= interval;
		} else {
			intervalCounting += 1;
		}

	}

	@Override
	public void drag(float x, float y) {

		IntArray points;
		
		// The pointer stayed in the same integer pixel, so a two-point list is built instead of a
		// line.
		if ((int) last.x == (int) x && (int) last.y == (int) y) {
			// single point, handle differently

			int xx = (int) x;
			int yy = (int) y;
			// Reuses PlottingUtil's shared array. The point is added twice because the loop below
			// starts at the second pair.
			points = PlottingUtil.points;
			points.clear();
			points.add(xx);
			points.add(yy);

			points.add(xx);
			points.add(yy);

		} else {

			// line from the last position to the current one
			points = PlottingUtil.bresenham((int) last.x, (int) last.y, (int) x, (int) y);

		}

		pixly.toolBuffer.begin();
		Pixly.prepareBrush();
		pixly.continuousBrushStartFilled();
		// Starts at index 2 to skip the first pair, the last position, which the previous press or
		// drag already sprayed.
		for (int i = 2; i < points.size; i += 2) {
			putPixel(points.get(i),points.get(i+1));
		}
		pixly.continuousBrushEnd();
		pixly.toolBuffer.end();

		
		
		pixly.read(pixly.getBackBuffer());

		// Plots the tool buffer onto the texture at the current opacity, as press does.
		pixly.plotToolToTex(multiplier.set(1,1,1,pixly.getOpacity()));

		last.set(x,y);

	}

	@Override
	public void release(float x, float y) {
		drawing = false;
	}

	@Override
	public void abort() {
		drawing = false;
	}

	@Override
	public boolean changesMade() {
		return pixelsChanged > 0;
	}

	@Override
	public Workspace getOptionsWorkspace() {
		return tO;
	}

	@Override
	public String getName() {
		return "喷枪笔刷";
	}

	@Override
	public boolean haveOptionsWorkspace() {
		return true;
	}
}
