/*
 * Exposes plain RGB as three slider parameters whose state is one Vector3 holding red, green and
 * blue as floats from 0 to 1. Each parameter owns a per-channel shader built on the shared vertex
 * shader, and compile failures are only logged. fromRGB copies a Color's channels in, and
 * convertToRGB builds an opaque Color from them. setOrigin passes the current values to the
 * shader's u_origin uniform.
 */
package com.zalnodor.pixly.colorSystems;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.ColorSystem;

public class RGBSystem extends ColorSystem {
	public static final String name = "RGB";
	
	Vector3 values = new Vector3();
	/**
	 * Reused by every convertToRGB call, so the returned Color is overwritten by the next
	 * conversion.
	 */
	protected Color tmp = new Color();
	
	Parameter[] parameters;
	public RGBSystem(){
		final ShaderProgram redRGBShader=new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/red.frag"));
		if (!redRGBShader.isCompiled()){
			Gdx.app.error("Red Shader failed to load", redRGBShader.getLog());
		}
		
		final ShaderProgram greenRGBShader=new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/green.frag"));
		if (!greenRGBShader.isCompiled()){
			Gdx.app.error("Green Shader failed to load", greenRGBShader.getLog());
		}
		
		final ShaderProgram blueRGBShader=new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/blue.frag"));
		if (!blueRGBShader.isCompiled()){
			Gdx.app.error("Blue Shader failed to load", blueRGBShader.getLog());
		}
		
		// The parameters are listed blue, green, red. The percentage is the stored channel itself,
		// while getValue scales it to 0 to 255 and truncates, so 0.5f reads as 127.
		parameters = new Parameter[] {
				new Parameter(blueRGBShader, "Blue", "", ""){
					@Override
					public float getPercentage() {
						return values.z;
					}
					@Override
					public int getValue() {
						return(int)(values.z*255);
					}
					@Override
					public void setPercentage(float d) {
						values.z = d;
					}
				},
				
				new Parameter(greenRGBShader, "Green", "", ""){
					@Override
					public float getPercentage() {
						return values.y;
					}
					@Override
					public int getValue() {
						return(int)(values.y*255);
					}
					@Override
					public void setPercentage(float d) {
						values.y = d;
					}
				},
				
				new Parameter(redRGBShader, "Red", "", ""){
					@Override
					public float getPercentage() {
						return values.x;
					}
					@Override
					public int getValue() {
						return(int)(values.x*255);
					}
					@Override
					public void setPercentage(float d) {
						values.x = d;
					}
				}
				
			};
	}

	@Override
	public void fromRGB(Color c) {
		// The alpha of c is dropped, and convertToRGB always sets alpha back to 1.
		values.x = c.r;
		values.y = c.g;
		values.z = c.b;
	}

	@Override
	public Color convertToRGB(){
		tmp.set(values.x, values.y, values.z, 1.0f);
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
	public void setOrigin(ShaderProgram shader) {
		shader.setUniformf("u_origin", values);
	}
	
	@Override
	public String getName() {
		return name;
	}
	
}
