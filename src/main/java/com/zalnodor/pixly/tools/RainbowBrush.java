/*
 * Paints a freehand stroke whose colour cycles as it goes, using the hue, primary/secondary or
 * palette source picked in `range`. `press` resets the cycle and paints one pixel, `drag` fills
 * the Bresenham gap to the new point, and `drawUI` repaints the held point each frame. All three
 * draw into `pixly.toolBuffer` and then composite it with `plotToolToTex` at the current opacity.
 * `method` decides where `nextColor` is called: per painted pixel, per drag event, or per frame in
 * `drawUI`. The options workspace sliders write straight into `speed`, `currentH`, `currentS` and
 * `currentB`.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.ColorUtil;
import com.zalnodor.pixly.Palette;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.Button;
import com.zalnodor.pixly.ui.QuickList;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public class RainbowBrush extends Tool
{
	public enum Method
	{
		像素,
		笔刷运动而改变,
		时间改变而改变
	}

	public enum Range
	{
		彩虹变化("彩虹变化"),
		PrimarySecondary("初始和次要颜色"),
		调色板("A given palette");
		String label;

		private Range(String name)
		{
			label = name;
		}

		public String toString()
		{
			return label;
		}
	}

	/**
	 * Hue is in degrees (0–360); saturation and brightness are 0–100, matching the slider
	 * callbacks that scale by 360 and 100.
	 */
	public float currentH = 0, currentS = 70, currentB = 80;
	/**
	 * Slider value in 0–1 where 0.5 means no change. For hue, 0.515 gives a step of -180 + 0.515 ×
	 * 360 = 5.4° per colour advance.
	 */
	public float speed = 0.515f;
	/**
	 * Position within the current cycle. It runs over [0,2) for PrimarySecondary and over [0,
	 * palette size) for the palette range.
	 */
	public float currentT = 0;
	public Method method = Method.像素;
	public Range range = Range.彩虹变化;
	Color multiplier = new Color(1f, 1f, 1f, 1f);
	Vector3 tmpRead = new Vector3();
	boolean pressing = false;
	Color tmp = new Color();
	Vector2 last = new Vector2();
	int pixelsChanged = 0;
	Pixly pixly;
	Palette selectedPalette;
	Color currentColor;
	OptionsWorkspace optionsWorkspace;

	public RainbowBrush(final Pixly pixly)
	{
		this.pixly = pixly;
		myBrushSize = 3;
		icon = pixly.atlases.get("Toolbar").get("rainbowBrush");
		// Defaults to palette index 6, or to the last palette when fewer than seven exist.
		selectedPalette = pixly.palettes.get(Math.min(6,pixly.palettes.size-1));
		currentColor = new Color(1f,1f,1f,1f);

		optionsWorkspace = new OptionsWorkspace(pixly,icon,getName());

		optionsWorkspace.registerEnum(this,"颜色改变的条件","method");
		optionsWorkspace.registerEnum(this,"颜色循环模式","range");
		optionsWorkspace.registerButton("选择的调色板","选择", new Button.Callback()
		{
			public void trigger()
			{
				// The list starts empty; its items are filled in below from the current palettes
				// each time the button fires.
				QuickList list = new QuickList(pixly,new String[]{},new QuickList.QuickListCallback()
				{
					public void triggerChoose(int itemIndex)
					{
						// An index of -1 is ignored. A real choice restarts the cycle at the
						// palette's first colour.
						if(itemIndex == -1) return;
						selectedPalette = pixly.palettes.get(itemIndex);
						currentT = 0;
					}
				},0,0,-1);

				String[] paletteNames = new String[pixly.palettes.size];
				for(int p = 0;p<pixly.palettes.size;p++)
					paletteNames[p] = pixly.palettes.get(p).name;
				list.items = paletteNames;
				list.invert = true;
				list.quickShow(Gdx.input.getX(),Gdx.graphics.getHeight()-Gdx.input.getY());
			}
		});
		optionsWorkspace.registerVisualSlider(new VisualSlider.VSCallback()
		{
			public void valueChanged(float newValue)
			{
				speed = newValue;
			}

			public void setShaderParams(ShaderProgram shader)
			{
				shader.setUniformf("u_off",0.0f);
				shader.setUniformf("u_origin",1,0,1);
			}

			public String getFormattedValue(float raw)
			{
				switch(range)
				{
					case 彩虹变化:
						// Maps raw 0–1 to -180°..+180°, the same per-step hue offset `nextColor`
						// applies. For example, raw 0.5 gives 0°.
						return "喷射速度:"+Math.round(raw*360+(-180))+"°";
					default:
						// Centres raw on zero and raises its magnitude to `Util.phi`, keeping the
						// sign. It is then shown as a percentage with one decimal, so raw 1 gives
						// 100.0% and raw 0 gives -100.0%.
						float exp = raw*2-1;
						return "喷射速度:"+Math.round((float)Math.pow(Math.abs(exp),Util.phi)*Math.signum(exp)*1000)/10f+"%";
				}
			}

			public boolean formatsValue()
			{
				return true;
			}
		},pixly.colorDialog.colorSystems[1].getParameters()[2].shader,new OptionsWorkspace.PercentageCallback()
		{
			public float get()
			{
				return speed;
			}
		});
		optionsWorkspace.registerVisualSlider(new VisualSlider.VSCallback()
		{
			public void valueChanged(float newValue)
			{
				currentH = newValue*360;
			}

			public void setShaderParams(ShaderProgram shader)
			{
				shader.setUniformf("u_off",0.0f);
				shader.setUniformf("u_origin",currentH/360,currentS/100,currentB/100);
			}

			public String getFormattedValue(float raw)
			{
				return "Hue:" + Math.round(raw*360)+"°";
			}

			public boolean formatsValue()
			{
				return true;
			}
		},pixly.colorDialog.colorSystems[1].getParameters()[2].shader,new OptionsWorkspace.PercentageCallback()
		{
			public float get()
			{
				return currentH/360;
			}
		});
		optionsWorkspace.registerVisualSlider(new VisualSlider.VSCallback()
		{
			public void valueChanged(float newValue)
			{
				currentS = 100*newValue;
			}

			public void setShaderParams(ShaderProgram shader)
			{
				shader.setUniformf("u_off",0.0f);
				shader.setUniformf("u_origin",currentH/360,currentS/100,currentB/100);
			}

			public String getFormattedValue(float raw)
			{
				return "Saturation:" + Math.round(raw*100)+"%";
			}

			public boolean formatsValue()
			{
				return true;
			}
		},pixly.colorDialog.colorSystems[1].getParameters()[1].shader,new OptionsWorkspace.PercentageCallback()
		{
			public float get()
			{
				return currentS/100;
			}
		});
		optionsWorkspace.registerVisualSlider(new VisualSlider.VSCallback()
		{
			public void valueChanged(float newValue)
			{
				currentB = 100*newValue;
			}

			public void setShaderParams(ShaderProgram shader)
			{
				shader.setUniformf("u_off",0.0f);
				shader.setUniformf("u_origin",currentH/360,currentS/100,currentB/100);
			}

			public String getFormattedValue(float raw)
			{
				return "Brightness:"+Math.round(raw*100)+"%";
			}

			public boolean formatsValue()
			{
				return true;
			}
		},pixly.colorDialog.colorSystems[1].getParameters()[0].shader,new OptionsWorkspace.PercentageCallback()
		{
			public float get()
			{
				return currentB/100;
			}
		});
	}

	/**
	 * Writes the colour for the current position into `currentColor`, then advances the position
	 * by one speed-dependent step.
	 */
	void nextColor()
	{
		switch(range)
		{
			case 彩虹变化:
				ColorUtil.HSBtoRGB(currentColor,currentH,currentS,currentB);
				currentH = (currentH + (-180+speed*360)) % 360;
				break;
			case PrimarySecondary:
				// Over 0–1 the colour blends primary toward secondary, and over 1–2 it blends
				// back, so the `%2` wrap closes the loop smoothly.
				if(currentT<1) currentColor.set(pixly.primaryColor).lerp(pixly.secondaryColor,currentT);
				else if(currentT<=2) currentColor.set(pixly.secondaryColor).lerp(pixly.primaryColor,currentT-1);
				// Centred signed step, with the magnitude raised to `Util.phi`. Speed 0.5 stops
				// the cycle, and speeds below 0.5 run it backwards.
				float an = speed*2-1;
				currentT = (currentT+((float)Math.pow(Math.abs(an), Util.phi)*Math.signum(an)))%2;
				// Java's `%` keeps the sign of a negative step, so the value is lifted back into
				// [0,2).
				while(currentT<0)
					currentT+=2;
				break;
			case 调色板:
				// The integer part selects the palette colour and the fraction blends toward the
				// next one, wrapping past the end. With four colours, t = 3.5 gives colour 3
				// halfway to colour 0.
				int cc = (int)currentT;
				if(cc>=0 && cc<selectedPalette.colors.size)
				{
					currentColor.set(selectedPalette.colors.get(cc));
					Color next = selectedPalette.colors.get((cc+1) % selectedPalette.colors.size);
					currentColor.lerp(next,currentT-cc);
				}
				float paletteStep = speed*2-1;
				currentT = (currentT+((float)Math.pow(Math.abs(paletteStep), Util.phi)*Math.signum(paletteStep)))%(float)selectedPalette.colors.size;
				while(currentT<0)
					currentT+=selectedPalette.colors.size;
				break;
		}
	}
	/**
	 * Starts a stroke. It resets the colour cycle for the active range, clears the tool buffer to
	 * transparent, paints the first pixel and composites it.
	 */
	public void press(float x, float y, int button)
	{
		switch(range)
		{
			case 彩虹变化:
				ColorUtil.HSBtoRGB(currentColor,currentH,currentS,currentB);
				break;
			case PrimarySecondary:
				currentT = 0;
				currentColor.set(pixly.primaryColor);
				break;
			case 调色板:
				currentT = 0;
				currentColor.set(selectedPalette.colors.get(0));
				break;
		}
		// The count is reset per stroke; `changesMade` reports whether this stroke painted
		// anything.
		pixelsChanged = 0;
		pixly.toolBuffer.begin();
		Gdx.gl20.glClearColor(0,0,0,0);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		Pixly.prepareBrush();
		putPixel((int)x,(int)y);
		pixly.toolBuffer.end();
		Pixly.prepareBrush();
		pixly.plotToolToTex(multiplier.set(1,1,1,pixly.getOpacity()));
		last.set(x,y);
		pressing = true;
	}

	public void putPixel(int x, int y)
	{
		// Adds the number `drawBrush` reports. With `Method.像素` the colour advances after every
		// pixel, so each pixel in a dragged line gets its own colour.
		pixelsChanged += pixly.drawBrush(x,y,currentColor);
		if(method == Method.像素)
			nextColor();
	}

	public void drag(float x, float y)
	{
		// Redraws only when the integer cell changed, so sub-pixel motion doesn't repaint the same
		// cell.
		if((int)last.x != (int)x || (int)last.y != (int)y)
		{
			pixly.read(pixly.getBackBuffer());
			IntArray p = PlottingUtil.bresenham((int)last.x,(int)last.y,(int)x,(int)y);
			pixly.toolBuffer.begin();
			Pixly.prepareBrush();
			// Bresenham returns flat x,y pairs. Starting at index 2 skips the first pair, which is
			// `last` and was painted by the previous call.
			for(int i = 2;i<p.size;i+=2)
				putPixel(p.get(i),p.get(i+1));
			pixly.toolBuffer.end();
			Pixly.prepareBrush();
			pixly.plotToolToTex(multiplier.set(1,1,1,pixly.getOpacity()));

		}
		// With `Method.笔刷运动而改变`, the colour advances once per drag event, however many pixels it
		// painted.
		if(method == Method.笔刷运动而改变)
			nextColor();
		last.set(x, y);
	}

	/**
	 * Drives the time-based mode. While pressed, the colour is advanced by frame time (×10), and
	 * the pixel under the stationary cursor is painted again each frame.
	 */
	public void drawUI(SpriteBatch batch, ShapeRenderer shapeRenderer)
	{
		if(!pressing || method != Method.时间改变而改变)
			return;
		switch(range)
		{
			case 彩虹变化:
				currentH = (currentH + (-180+speed*360)*Gdx.graphics.getDeltaTime()*10) % 360;
				ColorUtil.HSBtoRGB(currentColor,currentH,currentS,currentB);
				break;
			case PrimarySecondary:
				// Unlike `nextColor`, the step here is `speed` itself times frame time, with no
				// centring.
				if(currentT<=1) currentColor.set(pixly.primaryColor).lerp(pixly.secondaryColor,currentT);
				else if(currentT<=2) currentColor.set(pixly.secondaryColor).lerp(pixly.primaryColor,currentT-1);
				currentT = (currentT+speed*Gdx.graphics.getDeltaTime()*10)%2;
				while(currentT<0)
					currentT+=2;
				break;
			case 调色板:
				int cc = (int)currentT;
				if(cc>=0 && cc<selectedPalette.colors.size)
				{
					currentColor.set(selectedPalette.colors.get(cc));
					Color next = selectedPalette.colors.get((cc+1) % selectedPalette.colors.size);
					currentColor.lerp(next,currentT-cc);
				}
				float paletteStep = speed*2-1;
				currentT = (currentT+((float)Math.pow(Math.abs(paletteStep), Util.phi)*Math.signum(paletteStep))*Gdx.graphics.getDeltaTime()*10)%(float)selectedPalette.colors.size;
				while(currentT<0)
					currentT+=selectedPalette.colors.size;
				break;
		}


		pixly.read(pixly.getBackBuffer());
		pixly.toolBuffer.begin();
		Pixly.prepareBrush();
		putPixel((int)last.x,(int)last.y);
		pixly.toolBuffer.end();
		Pixly.prepareBrush();
		pixly.plotToolToTex(multiplier.set(1,1,1,pixly.getOpacity()));
	}

	/**
	 * The release point is painted as a final drag before the stroke ends.
	 */
	public void release(float x, float y)
	{
		drag(x,y);
		pressing = false;
	}

	public void abort()
	{
		pressing = false;
	}
	public boolean changesMade()
	{
		return pixelsChanged > 0;
	}

	public Workspace getOptionsWorkspace()
	{
		return optionsWorkspace;
	}

	public String getName()
	{
		return "彩虹笔刷";
	}

	public boolean haveOptionsWorkspace()
	{
		return true;
	}
}
