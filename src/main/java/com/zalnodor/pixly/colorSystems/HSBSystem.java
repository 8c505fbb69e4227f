/*
 * Holds a color as hue, saturation and brightness in one vector, filled and read back through
 * ColorUtil's HSB conversions, which three slider parameters edit. Each parameter has its own
 * shader, built from hsb.vert and a per-component fragment file. setOrigin passes the same vector
 * to a shader as u_origin. dispose calls dispose on each parameter in turn.
 */
package com.zalnodor.pixly.colorSystems;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.ColorSystem;
import com.zalnodor.pixly.ColorUtil;

public class HSBSystem extends ColorSystem {
	public static final String name = "HSB";
	
	/**
	 * x is hue, y saturation and z brightness, all as fractions that the parameters scale for
	 * display.
	 */
	Vector3 values = new Vector3();
	/**
	 * Written by every convertToRGB call and returned as is, so callers must copy it if they keep
	 * it.
	 */
	protected Color tmp = new Color();
	
	Parameter[] parameters;

	public HSBSystem() {
		super();

		ShaderProgram shader = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/hue.frag"));
		// A failed compile is only logged, and construction carries on with that shader.
		if (!shader.isCompiled()) {
			Gdx.app.error("色调着色器无法加载", "log: " + shader.getLog());
		}

		ShaderProgram shader2 = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/saturation.frag"));
		if (!shader2.isCompiled()) {
			Gdx.app.error("饱和度着色器无法加载", "log: " + shader2.getLog());
		}

		ShaderProgram shader3 = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/brightness.frag"));
		if (!shader3.isCompiled()) {
			Gdx.app.error("明度着色器无法加载", "log: " + shader3.getLog());
		}

		// Array order is brightness, saturation, hue, the reverse of the vector's x, y, z order.
		parameters = new Parameter[] {
				new Parameter(shader3, "Brightness", "", "%") {
					@Override
					public float getPercentage() {
						return values.z;
					}

					@Override
					public int getValue() {
						// Truncates to a whole percent, so 0.999 shows as 99.
						return (int) (values.z * 100);
					}

					@Override
					public void setPercentage(float percentage) {
						values.z = percentage;
					}
				},
				new Parameter(shader2, "Saturation", "", "%") {
					@Override
					public float getPercentage() {
						return values.y;
					}

					@Override
					public int getValue() {
						return (int) (values.y * 100);
					}

					@Override
					public void setPercentage(float percentage) {
						values.y = percentage;
					}
				},
				new Parameter(shader, "Hue", "", "°") {
					@Override
					public float getPercentage() {
						return values.x;
					}

					@Override
					public int getValue() {
						// Hue is shown in degrees: a stored 0.5 becomes 180, truncated to an int.
						return (int) (values.x * 360);
					}

					@Override
					public void setPercentage(float percentage) {
						values.x = percentage;
					}
				} 
			};
	}

	@Override
	public void fromRGB(Color rgb) {
		// Overwrites all three components, discarding any slider edits not yet converted back.
		ColorUtil.RGBtoHSB(values, rgb);
	}

	@Override
	public Color convertToRGB() {
		ColorUtil.HSBtoRGB(tmp, values);
		return tmp;
	}

	@Override
	public Parameter[] getParameters() {
		return parameters;
	}

	@Override
	public void dispose() {
		for (int i = 0; i < parameters.length; i++)
			parameters[i].dispose();
	}

	@Override
	public void setOrigin(ShaderProgram textureShader) {
		textureShader.setUniformf("u_origin", values);
	}

	@Override
	public String getName() {
		return name;
	}
}
