package com.zalnodor.pixly;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/** A colour model edited in ColorDialog: a few channels, each shown as a slider drawn by its own shader. */
public abstract class ColorSystem {
	/** Set by a system whose shaders could not be built. ColorDialog then refuses to switch to it. */
	public boolean constructFailed = false;

	public abstract void fromRGB(Color rgb);

	/** The current values as RGB. Implementations return a reused Color. */
	public abstract Color convertToRGB();

	public abstract Parameter[] getParameters();

	/** Sets the "u_origin" uniform of a begun slider shader. */
	public abstract void setOrigin(ShaderProgram shader);

	public abstract String getName();

	public abstract void dispose();

	/** One channel. The percentage is its 0..1 slider position, the value what the dialog shows between prefix and suffix. */
	public abstract static class Parameter {
		public ShaderProgram shader;
		public String valuePrefix, valueSuffix;

		/** The name is only a label at the call site; nothing reads it back. */
		public Parameter(ShaderProgram shader, String name, String valuePrefix, String valueSuffix) {
			this.shader = shader;
			this.valuePrefix = valuePrefix;
			this.valueSuffix = valueSuffix;
		}

		public abstract float getPercentage();

		public abstract void setPercentage(float percentage);

		public abstract int getValue();

		public void dispose() {
			shader.dispose();
		}
	}
}
