/*
 * Holds a color as cyan, magenta and yellow amounts, each the complement of an RGB channel, in one
 * vector that three slider parameters read and write. fromRGB fills the vector, the parameters
 * change it, and convertToRGB turns it back into RGB. setOrigin hands the same vector to a shader
 * as u_origin. Each parameter has its own shader, built from hsb.vert and one fragment file per
 * channel. dispose calls dispose on each parameter in turn.
 */
package com.zalnodor.pixly.colorSystems;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.ColorSystem;

public class CMYSystem extends ColorSystem {
	public static String name = "CMY";
	/**
	 * x is cyan, y magenta and z yellow, each 0..1 when filled from 0..1 RGB channels.
	 */
	Vector3 values = new Vector3();
	/**
	 * convertToRGB returns this same instance on every call, so a caller that keeps the result
	 * must copy it before converting again.
	 */
	Color tmpColor = new Color();
	Parameter[] parameters;

	public CMYSystem() {
		super();
		ShaderProgram shader = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/cmyCyan.frag"));
		// A failed compile is only logged, and construction carries on with that shader.
		if (!shader.isCompiled()) {
			Gdx.app.error("Cyan Shader failed to load", "log: " + shader.getLog());
		}

		ShaderProgram shader2 = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/cmyMagenta.frag"));
		if (!shader2.isCompiled()) {
			Gdx.app.error("Magenta Shader failed to load", "log: " + shader2.getLog());
		}

		ShaderProgram shader3 = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/cmyYellow.frag"));
		if (!shader3.isCompiled()) {
			Gdx.app.error("Yellow Shader failed to load", "log: " + shader3.getLog());
		}

		// Array order is yellow, magenta, cyan, the reverse of the vector's x, y, z order.
		parameters = new Parameter[] { 
				new Parameter(shader3, "Yellow", "", "%") {
					@Override
					public float getPercentage() {
						return values.z;
					}

					@Override
					public int getValue() {
						// Scales 0..1 to a whole percent, truncating, so 0.456 becomes 45.
						return (int) (values.z * 100);
					}

					@Override
					public void setPercentage(float percentage) {
						values.z = percentage;
					}
				}, 
				new Parameter(shader2, "Magenta", "", "%") {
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
				new Parameter(shader, "Cyan", "", "%") {
					@Override
					public float getPercentage() {
						return values.x;
					}

					@Override
					public int getValue() {
						return (int) (values.x * 100);
					}

					@Override
					public void setPercentage(float percentage) {
						values.x = percentage;
					}
				} };
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public Parameter[] getParameters() {
		return parameters;
	}

	@Override
	public void fromRGB(Color rgb) {
		// Pure red (1, 0, 0) gives cyan 0, magenta 1, yellow 1.
		values.set(1 - rgb.r, 1 - rgb.g, 1 - rgb.b);
	}

	@Override
	public Color convertToRGB() {
		// Alpha is always set to 1 here.
		return tmpColor.set(1 - values.x, 1 - values.y, 1 - values.z, 1);
	}

	@Override
	public void dispose() {
		for (int i=0; i< parameters.length; i++) parameters[i].dispose();
	}

	@Override
	public void setOrigin(ShaderProgram textureShader) {
		textureShader.setUniformf("u_origin", values);
	}
}
