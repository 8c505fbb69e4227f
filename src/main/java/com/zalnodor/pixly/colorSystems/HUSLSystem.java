/*
 * Exposes the HUSL colour model as three slider parameters backed by one Vector3: x is hue in
 * degrees from 0 to 360, y is saturation from 0 to 100 and z is lightness from 0 to 100. The
 * constructor builds one shader per parameter. If any shader is missing or fails to compile, it
 * logs the failure, disposes whatever was created and sets constructFailed, and after that the
 * conversion, origin and dispose methods return early. fromRGB fills values through ColorUtil, the
 * parameters edit values, and convertToRGB and setOrigin read them back.
 */
package com.zalnodor.pixly.colorSystems;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.ColorSystem;
import com.zalnodor.pixly.ColorUtil;

public class HUSLSystem extends ColorSystem {
	public static final String name = "HUSL";
	
	Vector3 values = new Vector3();
	/**
	 * Reused on every convertToRGB call, so callers get the same Color instance each time and
	 * should copy it before the next conversion.
	 */
	protected Color tmp = new Color();
	
	Parameter[] parameters;
	public HUSLSystem(){
		final ShaderProgram hueHSBShader;
		{
			ShaderProgram sh = null;
			// Exceptions from shader creation are swallowed, so a failure leaves the shader null
			// and is reported by the compile checks below instead of escaping the constructor.
			try {
				sh=new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/huslHue.frag"));
			} catch (Exception ex) {
			}
			hueHSBShader = sh;
		}
		
		final ShaderProgram satHSBShader;
		final ShaderProgram lightHSBShader;
		{
			ShaderProgram sat = null;
			ShaderProgram light = null;
			// saturation and lightness shaders are only loaded once the hue shader exists
			if (hueHSBShader != null) {
				try {
					sat=new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/huslSat.frag"));
					light=new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/huslLight.frag"));
				} catch (Exception ex) {
				}
			}
			satHSBShader = sat;
			lightHSBShader = light;
		}
		
		// The checks run hue, then saturation, then lightness. The first failure logs that
		// shader's compile log, or an empty string if the shader was never created, and stops
		// construction with parameters left null.
		if (hueHSBShader == null || !hueHSBShader.isCompiled()) {
			Gdx.app.error("色调着色器无法加载", hueHSBShader != null ? hueHSBShader.getLog() : "");
			disposeShaders(hueHSBShader, satHSBShader, lightHSBShader);
			constructFailed = true;
			return;
		} else if (satHSBShader == null || !satHSBShader.isCompiled()) {
			Gdx.app.error("饱和度着色器无法加载", satHSBShader != null ? satHSBShader.getLog() : "");
			disposeShaders(hueHSBShader, satHSBShader, lightHSBShader);
			constructFailed = true;
			return;
		} else if (lightHSBShader == null || !lightHSBShader.isCompiled()){
			Gdx.app.error("Lightness Shader failed to load", lightHSBShader != null ? lightHSBShader.getLog() : "");
			disposeShaders(hueHSBShader, satHSBShader, lightHSBShader);
			constructFailed = true;
			return;
		}
		
		// Each slider maps a 0 to 1 percentage onto values. For example, setPercentage(0.5f) on
		// Hue stores 180, and Lightness 0.425f stores 42.5, which getValue truncates to 42.
		parameters = new Parameter[] {
				new Parameter(lightHSBShader, "Lightness", "", "%"){
					@Override
					public float getPercentage() {
						return values.z / 100;
					}
					@Override
					public int getValue() {
						return (int)(values.z);
					}
					@Override
					public void setPercentage(float d) {
						values.z = d * 100f;
					}
				},
				
				new Parameter(satHSBShader, "Saturation", "", "%"){
					@Override
					public float getPercentage() {
						return values.y / 100;
					}
					@Override
					public int getValue() {
						return (int)(values.y);
					}
					@Override
					public void setPercentage(float d) {
						values.y = d * 100f;
					}
				},
				
				new Parameter(hueHSBShader, "Hue", "", "°"){
					@Override
					public float getPercentage() {
						return values.x / 360f;
					}
					@Override
					public int getValue() {
						return (int)(values.x);
					}
					@Override
					public void setPercentage(float d) {
						values.x = d * 360f;
					}
				}
				
			};
	}

	@Override
	public void fromRGB(Color c) {
		if (constructFailed) return;
		ColorUtil.RGBtoHUSL(values, c);
	}

	@Override
	public Color convertToRGB() {
		if (constructFailed) return tmp;
		ColorUtil.HUSLtoRGB(tmp, values);
		return tmp;
	}

	@Override
	public Parameter[] getParameters() {
		return parameters;
	}

	@Override
	public void dispose() {
		if (constructFailed) return;
		for (int i = 0; i < parameters.length; i++)
			parameters[i].dispose();
	}

	@Override
	public void setOrigin(ShaderProgram shader) {
		if (constructFailed) return;
		shader.setUniformf("u_origin", values);
	}

	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Skips nulls, because a shader whose creation threw, or was never attempted, stays null.
	 */
	private static void disposeShaders(ShaderProgram... shaders) {
		for (ShaderProgram s : shaders)
			if (s != null) s.dispose();
	}
	
}
