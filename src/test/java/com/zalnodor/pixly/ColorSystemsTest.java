package com.zalnodor.pixly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.badlogic.gdx.graphics.Color;
import com.zalnodor.pixly.colorSystems.CMYSystem;
import com.zalnodor.pixly.colorSystems.HSBSystem;
import com.zalnodor.pixly.colorSystems.HUSLSystem;
import com.zalnodor.pixly.colorSystems.RGBSystem;
import org.junit.Test;

/** The colour systems of ColorDialog, built with their slider shaders. */
public class ColorSystemsTest {
	static void assertColor(Color expected, Color actual) {
		assertEquals(expected.r, actual.r, 0.002f);
		assertEquals(expected.g, actual.g, 0.002f);
		assertEquals(expected.b, actual.b, 0.002f);
	}

	@Test
	public void conversions() {
		GlHarness.run(() -> {
			ColorSystem[] systems = {new RGBSystem(), new HSBSystem(), new HUSLSystem(), new CMYSystem()};
			Color c = new Color(0.8f, 0.3f, 0.55f, 1);
			for (ColorSystem system : systems) {
				assertFalse(system.getName(), system.constructFailed);
				system.fromRGB(c);
				assertColor(c, system.convertToRGB());
			}
			// Channel values as the dialog shows them, in each system's order.
			ColorSystem.Parameter[] rgb = systems[0].getParameters(); // blue, green, red
			assertEquals(140, rgb[0].getValue());
			assertEquals(204, rgb[2].getValue());

			// HSB of pure red: brightness 100, saturation 100, hue 0. A third of the hue circle is green.
			systems[1].fromRGB(Color.RED);
			ColorSystem.Parameter[] hsb = systems[1].getParameters();
			assertEquals(1f, hsb[0].getPercentage(), 1e-4f);
			assertEquals(1f, hsb[1].getPercentage(), 1e-4f);
			assertEquals(0, hsb[2].getValue());
			hsb[2].setPercentage(1 / 3f);
			assertColor(Color.GREEN, systems[1].convertToRGB());

			// HUSL (HSLuv) of pure red: hue 12.18, saturation 100, lightness 53.24.
			systems[2].fromRGB(Color.RED);
			ColorSystem.Parameter[] husl = systems[2].getParameters();
			assertEquals(53, husl[0].getValue());
			assertEquals(1f, husl[1].getPercentage(), 0.005f);
			assertEquals(12, husl[2].getValue());

			// CMY of (1, 0.25, 0): yellow 100%, magenta 75%, cyan 0%.
			systems[3].fromRGB(new Color(1, 0.25f, 0, 1));
			ColorSystem.Parameter[] cmy = systems[3].getParameters();
			assertEquals(100, cmy[0].getValue());
			assertEquals(75, cmy[1].getValue());
			assertEquals(0, cmy[2].getValue());

			for (ColorSystem system : systems)
				system.dispose();
		});
	}
}
