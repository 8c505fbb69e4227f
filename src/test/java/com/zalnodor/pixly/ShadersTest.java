/*
 * Compiles each vertex and fragment shader pair in PAIRS inside a hidden 64 x 64 desktop window,
 * then sets each uniform listed for that pair. Failures are gathered as text instead of stopping
 * at the first one. The application's create callback runs check over all pairs and then exits.
 * The Lwjgl3Application constructor runs the loop until that exit, so the assertion runs only
 * after every pair has been tried.
 */
package com.zalnodor.pixly;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * Builds every shader pair the code builds, under desktop GL, and sets on each the uniforms its
 * Java callers set. ShaderProgram.pedantic makes a missing uniform throw; a uniform of the wrong
 * type shows as a GL error.
 */
public class ShadersTest {
	// vert, frag, then the uniforms set on the pair as kind:name. Kinds follow the setUniform* call:
	// m matrix, 1..4 floats, i int, x setUniformf on a sampler (Gradient's u_textureDither, its GL
	// error is expected).
	static final String[][] PAIRS = {
		{"hsb", "hue", "m:u_projectionViewMatrix", "1:u_off", "3:u_origin"},
		{"hsb", "saturation", "m:u_projectionViewMatrix", "1:u_off", "3:u_origin"},
		{"hsb", "brightness", "m:u_projectionViewMatrix", "1:u_off", "3:u_origin"},
		{"hsb", "opacity", "m:u_projectionViewMatrix", "2:u_dps", "3:u_color"},
		{"hsb", "red", "m:u_projectionViewMatrix", "1:u_off", "3:u_origin"},
		{"hsb", "green", "m:u_projectionViewMatrix", "1:u_off", "3:u_origin"},
		{"hsb", "blue", "m:u_projectionViewMatrix", "1:u_off", "3:u_origin"},
		{"hsb", "cmyCyan", "m:u_projectionViewMatrix", "1:u_off", "3:u_origin"},
		{"hsb", "cmyMagenta", "m:u_projectionViewMatrix", "1:u_off", "3:u_origin"},
		{"hsb", "cmyYellow", "m:u_projectionViewMatrix", "1:u_off", "3:u_origin"},
		{"hsb", "huslHue", "m:u_projectionViewMatrix", "1:u_off", "3:u_origin"},
		{"hsb", "huslSat", "m:u_projectionViewMatrix", "1:u_off", "3:u_origin"},
		{"hsb", "huslLight", "m:u_projectionViewMatrix", "1:u_off", "3:u_origin"},
		{"hsb", "sliderBlend"},
		{"grid", "grid", "m:u_projectionViewMatrix", "4:u_value", "1:u_thickness"},
		{"pattern", "pattern", "m:u_projTrans", "4:u_patternCoords", "2:u_patternFits", "4:u_primaryColor", "4:u_secondaryColor", "i:u_pattern"},
		{"fullImage", "gradientUnlimited", "m:u_projTrans", "2:u_offset", "4:u_line", "4:u_color1", "4:u_color2", "1:u_dithering", "x:u_textureDither", "4:u_ditherUV", "2:u_ditherRatio"},
		{"fullImage", "gradientLimited", "m:u_projTrans", "2:u_offset", "4:u_line", "1:u_dithering", "i:u_texturePalette", "i:u_textureDither", "4:u_ditherUV", "2:u_ditherRatio"},
	};

	@Test
	public void everyShaderCompilesAndTakesItsUniforms() {
		// Filled on the GL thread inside create and read after the application returns; an empty
		// list means every pair passed.
		final List<String> failures = new ArrayList<>();
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setWindowedMode(64, 64);
		// Only a GL context is needed, so the window never shows.
		config.setInitialVisible(false);
		config.disableAudio(true);
		new Lwjgl3Application(new ApplicationAdapter() {
			@Override public void create() {
				try {
					// An uncaught Throwable, such as a missing shader file, ends the loop for the
					// remaining pairs. It is recorded so that exit still runs and the failure
					// reaches the assertion.
					for (String[] pair : PAIRS) check(pair, failures);
				} catch (Throwable t) {
					failures.add(t.toString());
				}
				Gdx.app.exit();
			}
		}, config);
		// The message lists every failure, one per line.
		assertEquals(String.join("\n", failures), 0, failures.size());
	}

	static void check(String[] pair, List<String> failures) {
		// Labels failures, e.g. "hsb.vert + hue.frag".
		String name = pair[0] + ".vert + " + pair[1] + ".frag";
		ShaderProgram program = new ShaderProgram(Gdx.files.internal("data/" + pair[0] + ".vert"), Gdx.files.internal("data/" + pair[1] + ".frag"));
		// A pair that fails to compile reports the GL log and skips its uniforms.
		if (!program.isCompiled()) {
			failures.add(name + " does not compile: " + program.getLog());
			return;
		}
		program.bind();
		// Clears any pending GL error so the read after each uniform reflects only that call.
		Gdx.gl.glGetError();
		for (int i = 2; i < pair.length; i++) {
			// Drops the two-character kind prefix: "m:u_projTrans" gives "u_projTrans".
			String uniform = pair[i].substring(2);
			try {
				switch (pair[i].charAt(0)) {
					case 'm': program.setUniformMatrix(uniform, new Matrix4()); break;
					case '1': program.setUniformf(uniform, 0.5f); break;
					case '2': program.setUniformf(uniform, 0.5f, 0.5f); break;
					case '3': program.setUniformf(uniform, 0.5f, 0.5f, 0.5f); break;
					case '4': program.setUniformf(uniform, 0.5f, 0.5f, 0.5f, 0.5f); break;
					case 'i': program.setUniformi(uniform, 0); break;
					// Reads and discards the error this call raises, so it is not reported as a
					// failure.
					case 'x': program.setUniformf(uniform, 0f); Gdx.gl.glGetError(); break;
				}
				int error = Gdx.gl.glGetError();
				if (error != GL20.GL_NO_ERROR) failures.add(name + ": " + uniform + " gives GL error " + error);
			} catch (IllegalArgumentException e) {
				// With ShaderProgram.pedantic, setting a uniform the linked program lacks throws
				// here, naming the uniform.
				failures.add(name + ": " + e.getMessage());
			}
		}
		program.dispose();
	}
}
