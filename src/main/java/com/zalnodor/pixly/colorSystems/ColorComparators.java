/*
 * Offers named color orderings for sorting palettes. Each constant pairs a display label with a
 * comparator that compares three components in the order the label lists, moving to the next
 * component only when the earlier ones are exactly equal. Six constants compare raw r, g, b. Six
 * compare hue, saturation and brightness from ColorUtil.RGBtoHSB, and six compare x, y and z from
 * ColorUtil.RGBtoHUSL. comparatorsNames gathers the labels in declaration order for display.
 */
package com.zalnodor.pixly.colorSystems;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.ColorUtil;

import java.util.Comparator;

public enum ColorComparators {
	/**
	 * Math.signum of a float difference is -1, 0 or 1, and negating it puts the larger value
	 * first. With r 0.8 against 0.5, signum is 1, so -1 is returned and the redder color sorts
	 * first.
	 */
	RGB("R, G, B", new Comparator<Color>() {
		@Override
		public int compare(Color o1, Color o2) {
			int c = (int) Math.signum(o1.r - o2.r);
			// Only an exact float tie falls through, so colors that differ slightly in red never
			// reach the green step.
			if (c != 0) return -c;

			c = (int) Math.signum(o1.g - o2.g);
			if (c != 0) return -c;

			c = (int) Math.signum(o1.b - o2.b);
			return -c;
		}
	}),
	RBG("R, B, G", new Comparator<Color>() {
		@Override
		public int compare(Color o1, Color o2) {
			int c = (int) Math.signum(o1.r - o2.r);
			if (c != 0) return -c;

			c = (int) Math.signum(o1.b - o2.b);
			if (c != 0) return -c;

			c = (int) Math.signum(o1.g - o2.g);
			return -c;
		}
	}),
	GBR("G, B, R", new Comparator<Color>() {
		@Override
		public int compare(Color o1, Color o2) {
			int c = (int) Math.signum(o1.g - o2.g);
			if (c != 0) return -c;

			c = (int) Math.signum(o1.b - o2.b);
			if (c != 0) return -c;

			c = (int) Math.signum(o1.r - o2.r);
			return -c;
		}
	}),
	GRB("G, R, B", new Comparator<Color>() {
		@Override
		public int compare(Color o1, Color o2) {
			int c = (int) Math.signum(o1.g - o2.g);
			if (c != 0) return -c;

			c = (int) Math.signum(o1.r - o2.r);
			if (c != 0) return -c;

			c = (int) Math.signum(o1.b - o2.b);
			return -c;
		}
	}),
	BGR("B, G, R", new Comparator<Color>() {
		@Override
		public int compare(Color o1, Color o2) {
			int c = (int) Math.signum(o1.b - o2.b);
			if (c != 0) return -c;

			c = (int) Math.signum(o1.g - o2.g);
			if (c != 0) return -c;

			c = (int) Math.signum(o1.r - o2.r);
			return -c;
		}
	}),
	BRG("B, R, G", new Comparator<Color>() {
		@Override
		public int compare(Color o1, Color o2) {
			int c = (int) Math.signum(o1.b - o2.b);
			if (c != 0) return -c;

			c = (int) Math.signum(o1.r - o2.r);
			if (c != 0) return -c;

			c = (int) Math.signum(o1.g - o2.g);
			return -c;
		}
	}),
	/**
	 * Both colors are converted on every call, into two vectors each constant keeps and reuses.
	 * Two sorts running at once on different threads with the same constant would overwrite each
	 * other's values.
	 */
	HSB("H, S, B", new Comparator<Color>() {
		Vector3 tmp1 = new Vector3();
		Vector3 tmp2 = new Vector3();

		@Override
		public int compare(Color o1, Color o2) {
			ColorUtil.RGBtoHSB(tmp1, o1);
			ColorUtil.RGBtoHSB(tmp2, o2);

			int c = (int) Math.signum(tmp1.x - tmp2.x);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.y - tmp2.y);
			// The sign is not negated here, so lower saturation sorts first. BHS, BSH, SHB and SBH
			// do the same, while HBS negates saturation like every other step.
			if (c != 0) return c;

			c = (int) Math.signum(tmp1.z - tmp2.z);
			return -c;
		}
	}),
	HBS("H, B, S", new Comparator<Color>() {
		Vector3 tmp1 = new Vector3();
		Vector3 tmp2 = new Vector3();

		@Override
		public int compare(Color o1, Color o2) {
			ColorUtil.RGBtoHSB(tmp1, o1);
			ColorUtil.RGBtoHSB(tmp2, o2);

			int c = (int) Math.signum(tmp1.x - tmp2.x);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.z - tmp2.z);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.y - tmp2.y);
			return -c;
		}
	}),
	BHS("B, H, S", new Comparator<Color>() {
		Vector3 tmp1 = new Vector3();
		Vector3 tmp2 = new Vector3();

		@Override
		public int compare(Color o1, Color o2) {
			ColorUtil.RGBtoHSB(tmp1, o1);
			ColorUtil.RGBtoHSB(tmp2, o2);

			int c = (int) Math.signum(tmp1.z - tmp2.z);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.x - tmp2.x);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.y - tmp2.y);
			// Saturation is the last tiebreak here and sorts ascending.
			return c;
		}
	}),
	BSH("B, S, H", new Comparator<Color>() {
		Vector3 tmp1 = new Vector3();
		Vector3 tmp2 = new Vector3();

		@Override
		public int compare(Color o1, Color o2) {
			ColorUtil.RGBtoHSB(tmp1, o1);
			ColorUtil.RGBtoHSB(tmp2, o2);

			int c = (int) Math.signum(tmp1.z - tmp2.z);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.y - tmp2.y);
			if (c != 0) return c;

			c = (int) Math.signum(tmp1.x - tmp2.x);
			return -c;
		}
	}),
	SHB("S, H, B", new Comparator<Color>() {
		Vector3 tmp1 = new Vector3();
		Vector3 tmp2 = new Vector3();

		@Override
		public int compare(Color o1, Color o2) {
			ColorUtil.RGBtoHSB(tmp1, o1);
			ColorUtil.RGBtoHSB(tmp2, o2);

			int c = (int) Math.signum(tmp1.y - tmp2.y);
			if (c != 0) return c;

			c = (int) Math.signum(tmp1.x - tmp2.x);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.z - tmp2.z);
			return -c;
		}
	}),
	SBH("S, B, H", new Comparator<Color>() {
		Vector3 tmp1 = new Vector3();
		Vector3 tmp2 = new Vector3();

		@Override
		public int compare(Color o1, Color o2) {
			ColorUtil.RGBtoHSB(tmp1, o1);
			ColorUtil.RGBtoHSB(tmp2, o2);

			int c = (int) Math.signum(tmp1.y - tmp2.y);
			if (c != 0) return c;

			c = (int) Math.signum(tmp1.z - tmp2.z);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.x - tmp2.x);
			return -c;
		}
	}),
	/**
	 * RGBtoHUSL fills x, y and z, which the labels call Hu, S and L. Every step in these six
	 * constants is negated, so each component sorts from high to low.
	 */
	HuSL("Hu, S, L", new Comparator<Color>() {
		Vector3 tmp1 = new Vector3();
		Vector3 tmp2 = new Vector3();

		@Override
		public int compare(Color o1, Color o2) {
			ColorUtil.RGBtoHUSL(tmp1, o1);
			ColorUtil.RGBtoHUSL(tmp2, o2);

			int c = (int) Math.signum(tmp1.x - tmp2.x);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.y - tmp2.y);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.z - tmp2.z);
			return -c;
		}

	}),
	HuLS("Hu, L, S", new Comparator<Color>() {
		Vector3 tmp1 = new Vector3();
		Vector3 tmp2 = new Vector3();

		@Override
		public int compare(Color o1, Color o2) {
			ColorUtil.RGBtoHUSL(tmp1, o1);
			ColorUtil.RGBtoHUSL(tmp2, o2);

			int c = (int) Math.signum(tmp1.x - tmp2.x);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.z - tmp2.z);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.y - tmp2.y);
			return -c;
		}
	}),
	LSHu("L, S, Hu", new Comparator<Color>() {
		Vector3 tmp1 = new Vector3();
		Vector3 tmp2 = new Vector3();

		@Override
		public int compare(Color o1, Color o2) {
			ColorUtil.RGBtoHUSL(tmp1, o1);
			ColorUtil.RGBtoHUSL(tmp2, o2);

			int c = (int) Math.signum(tmp1.z - tmp2.z);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.y - tmp2.y);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.x - tmp2.x);
			return -c;
		}
	}),
	LHuS("L, Hu, S", new Comparator<Color>() {
		Vector3 tmp1 = new Vector3();
		Vector3 tmp2 = new Vector3();

		@Override
		public int compare(Color o1, Color o2) {
			ColorUtil.RGBtoHUSL(tmp1, o1);
			ColorUtil.RGBtoHUSL(tmp2, o2);

			int c = (int) Math.signum(tmp1.z - tmp2.z);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.x - tmp2.x);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.y - tmp2.y);
			return -c;
		}
	}),
	SLHu("S, L, Hu", new Comparator<Color>() {
		Vector3 tmp1 = new Vector3();
		Vector3 tmp2 = new Vector3();

		@Override
		public int compare(Color o1, Color o2) {
			ColorUtil.RGBtoHUSL(tmp1, o1);
			ColorUtil.RGBtoHUSL(tmp2, o2);

			int c = (int) Math.signum(tmp1.y - tmp2.y);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.z - tmp2.z);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.x - tmp2.x);
			return -c;
		}
	}),
	SHuL("S, Hu, L", new Comparator<Color>() {
		Vector3 tmp1 = new Vector3();
		Vector3 tmp2 = new Vector3();

		@Override
		public int compare(Color o1, Color o2) {
			ColorUtil.RGBtoHUSL(tmp1, o1);
			ColorUtil.RGBtoHUSL(tmp2, o2);

			int c = (int) Math.signum(tmp1.y - tmp2.y);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.x - tmp2.x);
			if (c != 0) return -c;

			c = (int) Math.signum(tmp1.z - tmp2.z);
			return -c;
		}
	});

	/**
	 * The display label, a field separate from Enum.name(), which returns the constant identifier
	 * such as "RGB".
	 */
	public final String name;
	/**
	 * Sorting with this comparator directly gives the order its label describes.
	 */
	public final Comparator<Color> comparator;
	/**
	 * Index i holds the label of the constant with ordinal i, so comparatorsNames[6] is "H, S, B".
	 * A selected index can therefore map straight back through values().
	 */
	public static final String []comparatorsNames;
	static {
		ColorComparators[] values = ColorComparators.values();
		comparatorsNames = new String[values.length];
		for (int i=0, n = comparatorsNames.length; i<n ; i++) {
			// Reads the label field, not name(), so the array holds strings like "R, G, B".
			comparatorsNames[i] = values[i].name;
		}
	}
	
	ColorComparators(String name, Comparator<Color> comparator) {
		this.name = name;
		this.comparator = comparator;
	}
}
