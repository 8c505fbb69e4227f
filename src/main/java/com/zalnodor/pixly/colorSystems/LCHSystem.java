/*
 * Exposes an LCH colour model as three slider parameters over one Vector3: x is lightness and y is
 * chroma, both scaled 0 to 100, and z is hue from 0 to 360. Each parameter gets its own shader,
 * built from the shared vertex shader and a per-channel fragment shader, and compile failures are
 * only logged. fromRGB and convertToRGB convert through ColorUtil. setOrigin always sends a zero
 * vector to the u_origin uniform.
 */
package com.zalnodor.pixly.colorSystems;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.ColorSystem;
import com.zalnodor.pixly.ColorUtil;

public class LCHSystem extends ColorSystem {
	public static final String name = "LCH";
	
	Vector3 values = new Vector3();
	/**
	 * Static, so every LCHSystem instance shares this one Color, and convertToRGB passes the same
	 * object as its target on every call.
	 */
	private static Color tmp=new Color();
	
	Parameter[] parameters;
	public LCHSystem(){
		final ShaderProgram redLCHShader=new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/red.frag"));
		if (!redLCHShader.isCompiled()){
			Gdx.app.error("Red Shader failed to load", redLCHShader.getLog());
		}
		
		final ShaderProgram greenLCHShader=new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/green.frag"));
		if (!greenLCHShader.isCompiled()){
			Gdx.app.error("Green Shader failed to load", greenLCHShader.getLog());
		}
		
		final ShaderProgram blueLCHShader=new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/blue.frag"));
		if (!blueLCHShader.isCompiled()){
			Gdx.app.error("Blue Shader failed to load", blueLCHShader.getLog());
		}
		
		// Percentages scale linearly, and getValue truncates toward zero. For example, Chroma
		// setPercentage(0.25f) stores 25 and Hue setPercentage(0.25f) stores 90.
		parameters = new Parameter[] {
				new Parameter(blueLCHShader, "Lightness", "", ""){
					@Override
					public float getPercentage() {
						return values.x / 100;
					}
					@Override
					public int getValue() {
						return (int)(values.x);
					}
					@Override
					public void setPercentage(float d) {
						values.x = d * 100f;
					}
				},
				
				new Parameter(greenLCHShader, "Chroma", "", ""){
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
				
				new Parameter(redLCHShader, "Hue", "", ""){
					@Override
					public float getPercentage() {
						return values.z / 360f;
					}
					@Override
					public int getValue() {
						return (int)(values.z);
					}
					@Override
					public void setPercentage(float d) {
						values.z = d * 360f;
					}
				}
				
			};
	}

	@Override
	public Parameter[] getParameters() {
		return parameters;
	}

	@Override
	public void fromRGB(Color c) {
		ColorUtil.RGBtoLCH(values, c);
	}

	@Override
	public Color convertToRGB() {
		// Passes the shared tmp as the output target and returns whatever ColorUtil.LCHtoRGB gives
		// back.
		return ColorUtil.LCHtoRGB(tmp,values);
	}

	@Override
	public void dispose() {
		for (int i = 0; i < parameters.length; i++){
			parameters[i].dispose();
		}
	}

	@Override
	public void setOrigin(ShaderProgram shader) {
		shader.setUniformf("u_origin", Vector3.Zero);
	}

	@Override
	public String getName() {
		return name;
	}
	
}
