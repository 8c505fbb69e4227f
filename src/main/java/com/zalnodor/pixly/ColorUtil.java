/*
 * Converts colors between sRGB, HSB, CMYK, CIE XYZ, L*a*b*, L*u*v*, LCH and the HUSL form, and
 * measures color distances. The LCH paths go through XYZ: RGBtoLCH runs RGB→XYZ→LUV→LCH and LCH to
 * RGB runs the reverse. The shared matrix m serves both XYZtoRGB and the gamut bound in maxChroma.
 * Each converter fills a caller-supplied out object and returns it.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Vector3;

public class ColorUtil {

	/**
	 * Reference white in XYZ, plus its u' and v' chromaticity; XYZtoLAB divides by refX/refY/refZ
	 * and the LUV conversions offset by refU/refV.
	 */
	public static final float refX = 0.95046f;
	public static final float refY = 1.0f;
	public static final float refZ = 1.08906f;
	public static final float refU = 0.19783f;
	public static final float refV = 0.468319f;

	/**
	 * lab_e is the cutoff between the cube-root and linear segments in fc and fc_inv; lab_k scales
	 * the linear segment of the inverse.
	 */
	public static final float lab_k = 903.2962f;
    public static final float lab_e = 0.0088564f;

    /**
     * L* of the sRGB extremes: black gives 116·fc(0)-16, about 0, and white gives 100, so
     * middleLuminance is about 50; it must stay below the two it reads, since statics initialize
     * in textual order.
     */
    public static final float blackLuminance = getColorLuminance(0,0,0);
    public static final float whiteLuminance = getColorLuminance(1,1,1);
    public static final float middleLuminance = (blackLuminance+whiteLuminance)*0.5f;

    /**
     * Rows are read directly from val (0..2 red, 3..5 green, 6..8 blue) by both XYZtoRGB and
     * maxChroma, so editing it changes both.
     */
    public static Matrix3 m = new Matrix3(new float[]{        3.24096f,  -1.53738f,  -0.49861f, 
                                                             -0.96924f,   1.87597f,   0.04156f, 
                                                              0.05563f,  -0.20398f,   1.05697f });

	/**
	 * Squared CIE94-style distance with kL=kC=kH=1 and 0.045/0.015 weights taken from the first
	 * color's chroma, so swapping arguments can change the result. The hue term is
	 * sqrt(da²+db²-dc²); abs keeps rounding from going negative. No final root is taken, which
	 * preserves ordering for comparisons.
	 */
	public static float LABDifferenceSquared(float l1, float a1, float b1, float l2, float a2, float b2)
	{
    float fc1 = (float)Math.sqrt(a1*a1 + b1*b1);
    float fc2 = (float)Math.sqrt(a2*a2 + b2*b2);
    float dc = fc1 - fc2;
    float da = a1-a2;
    float db = b1-b2;
    float dh = (float)Math.sqrt(Math.abs(da*da + db*db - dc*dc));

    double kl = 1.f;
    double kc = 1.f;
    double kh = 1.f;
    float k1 = 0.045f;
    float k2 = 0.015f;

    float sl = 1.0f;
    float sc = 1.0f+k1*fc1;
    float sh = 1.0f+k2*fc1;

    float out = (l1-l2)/(float)(kl*sl);
    out *= out;
    float sub = dc/(float)(kc*sc);
    out += (sub*sub);
    sub = dh/(float)(kh*sh);
    out += (sub*sub);

    return out;
  }

	public static float maxChroma(float l, float h)
	{
    /* Given a lightness and a hue, the maximum chroma is the minimum non-negative
     * intersection of the bounding lines, one per RGB color channel, evaluated
     * at t = 0 and t = 1. */

    float hrad = h / 360.f * 2.f * (float)Math.PI;
    float sinH = (float)Math.sin(hrad);
    float cosH = (float)Math.cos(hrad);
    // 1560896 is 116³, so sub is ((l+16)/116)³; at or below lab_e the linear l/lab_k is used
    // instead, as in fc_inv.
    float sub = (float)Math.pow(l + 16, 3.f) / 1560896.f;
    float sub1 = (sub > lab_e ? sub : l / lab_k);
    float minChroma = Float.MAX_VALUE;

    // Each channel row of m gives a bound line; the smallest non-negative chroma wins, and if none
    // qualifies Float.MAX_VALUE is returned.
    for (int i = 0; i < 3; ++i) {
      float m1 = m.val[0 + i*3];
      float m2 = m.val[1 + i*3];
      float m3 = m.val[2 + i*3];

      float top = (0.99915f * m1 + 1.05122f * m2 + 1.14460f * m3) * sub1;
      float rbottom = 0.86330f * m3 - 0.17266f * m2;
      float lbottom = 0.12949f * m3 - 0.38848f * m1;
      float bottom = (rbottom * sinH + lbottom * cosH) * sub1;

      for (int j = 0; j <= 1; ++j) {
        float t = j;
        float b = l * (top - 1.05122f * t) / (bottom + 0.17266f * sinH * t);
        if (b >= 0 && b < minChroma) {
          minChroma = b;
        }
      }
    }

    return minChroma;
  }
	/**
	 * hsl holds hue in degrees (x), saturation 0..100 (y) and lightness 0..100 (z); near the
	 * lightness ends white or black is set directly without calling maxChroma.
	 */
	public static Color HUSLtoRGB(Color rgb, Vector3 hsl)
	{
		Vector3 temp = new Vector3();
		if (hsl.z >= 99.99f)
		{
			temp.set(hsl.x, 0, 100);

			rgb.set(1,1,1,1);
		}
		else if (hsl.z <= 0.01f)
		{
			temp.set(hsl.x, 0, 0);

			rgb.set(0,0,0, 1);
		}
		else 
		{
			// Saturation is a percentage of the largest in-gamut chroma: max 80 and saturation 50
			// give chroma 40, packed as LCH (L, C, H).
			float max = maxChroma(hsl.z, hsl.x);
			temp.set(hsl.z, max/100.0f * hsl.y, hsl.x);
			LCHtoRGB(rgb, temp);
		}
		return rgb;
	}

	public static Color LCHtoRGB(Color out, Vector3 in)
	{
		Vector3 temp = new Vector3();
		Vector3 temp2 = new Vector3();
		LCHtoLUV(temp, in);
		LUVtoXYZ(temp2, temp);
		XYZtoRGB(out, temp2);

		// Chroma beyond the gamut or rounding can push channels outside the range, so each is
		// clamped after conversion.
		out.r = Math.max(0f, Math.min(1f, out.r)); // Clamp to [0, 1]
		out.g = Math.max(0f, Math.min(1f, out.g));
		out.b = Math.max(0f, Math.min(1f, out.b));
		out.a = 1.0f;
		
		return out;
	}

	public static Vector3 LCHtoLUV(Vector3 out, Vector3 in)
	{
		// Polar to cartesian with hue in degrees: h 90 gives u about 0 and v equal to C.
		float hrad = (in.z / 360.0f) *2.0f* (float)(Math.PI);
		out.set(in.x, 
			in.y * (float)(Math.cos(hrad)), 
			in.y * (float)(Math.sin(hrad)));

		return out;
	}

	public static Vector3 LUVtoXYZ(Vector3 out, Vector3 in)
	{
        // L of 0 returns black because varU and varV divide by 13·L.
        if (in.x == 0)
        {
        	out.set(0,0,0);
        }
        else {
          float varU = in.y / (13.0f * in.x) + refU;
          float varV = in.z / (13.0f * in.x) + refV;

          // Y must be computed first, since X and Z are both derived from out.y.
          out.y = refY*fc_inv((in.x+16.0f) / 116.0f);
          out.x = -(9.0f * out.y * varU) / ((varU - 4.0f)*varV - varU * varV);
          out.z = (9.0f * out.y - (15.0f * varV * out.y) - (varV * out.x)) / (3.0f * varV);
        }

        return out;
	}

	public static Color XYZtoRGB(Color out, Vector3 in)
	{
		out.r = (in.x * m.val[0]) + (in.y * m.val[1]) + (in.z * m.val[2]);
		out.g = (in.x * m.val[3]) + (in.y * m.val[4]) + (in.z * m.val[5]);
		out.b = (in.x * m.val[6]) + (in.y * m.val[7]) + (in.z * m.val[8]);
		
		// 0.41666666 is 1/2.4; linear values at or below 0.0031308 use the 12.92 slope instead of
		// the power curve. No clamping happens here.
		final float gammaP = 0.41666666f;
		if (out.r > 0.0031308f) {out.r = (1.055f) * (float)(Math.pow(out.r, gammaP)) - 0.055f;} else {out.r *= 12.92f;}
		if (out.g > 0.0031308f) {out.g = (1.055f) * (float)(Math.pow(out.g, gammaP)) - 0.055f;} else {out.g *= 12.92f;}
		if (out.b > 0.0031308f) {out.b = (1.055f) * (float)(Math.pow(out.b, gammaP)) - 0.055f;} else {out.b *= 12.92f;}

		out.a = 1.0f;

		return out;
	}

    /**
     * Decodes sRGB, weights channels into relative luminance Y and returns L* on 0..100.
     */
    public static float getColorLuminance(float r, float g, float b) {
        float rl = r <= 0.04045f ? r / 12.92f : (float)Math.pow((r + 0.055f) / 1.055f, 2.4f);
        float gl = g <= 0.04045f ? g / 12.92f : (float)Math.pow((g + 0.055f) / 1.055f, 2.4f);
        float bl = b <= 0.04045f ? b / 12.92f : (float)Math.pow((b + 0.055) / 1.055, 2.4);
        return 116f * fc((0.2126f * rl + 0.7152f * gl + 0.0722f * bl )/ 1f)  - 16f;
    }

	public static Vector3 RGBtoLCH(Vector3 out, Color in)
	{
		return RGBtoLCH(out, in.r, in.g, in.b);
	}

	public static Vector3 RGBtoHUSL(Vector3 out, Color in)
	{
		Vector3 temp = new Vector3();
		RGBtoLCH(temp, in); //lch
		float max = maxChroma(temp.x, temp.z);
		// Output layout is (hue, chroma as percent of maxChroma, L), matching HUSLtoRGB's input.
		out.set(temp.z, temp.y / max * 100.0f, temp.x);
		return out;
	}

	public static Vector3 RGBtoLCH(Vector3 out, float r, float g, float b)
	{
		Vector3 temp = new Vector3();

		// out first holds XYZ as scratch, then is overwritten with LCH; temp carries the LUV step.
		RGBtoXYZ(out, r, g, b);
	    XYZtoLUV(temp, out);
	    LUVtoLCH(out, temp);
	    return out;
	}

	public static Vector3 LUVtoLCH(Vector3 out, Vector3 in)
	{
       	float c = (float)(Math.pow(Math.pow(in.y, 2.0) + Math.pow(in.z, 2.0), 0.5));    
       	// atan2 gives -180..180 degrees, shifted into 0..360: u=0, v=-1 gives -90, stored as 270.
       	float hrad = ((float)Math.atan2(in.z, in.y)*360.0f/2.0f/(float)(Math.PI));
	   	float h = (hrad < 0 ? hrad + 360.0f : hrad);
	
		out.set(in.x, c, h);
		return out;
	}

	public static Vector3 RGBtoXYZ(Vector3 out, Color rgb)
	{
		return RGBtoXYZ(out, rgb.r, rgb.g, rgb.b);
	}

	public static Vector3 RGBtoXYZ(Vector3 out, float r, float g, float b)
	{
		out.set(0,0,0);

		float varR, varG, varB;
		// Values above 0.04045 use the 2.4 power curve, lower ones the linear 1/12.92 segment.
		if (r > 0.04045f) {
			varR = (float)(Math.pow((r + 0.055f) / 1.055f, 2.4f));
		} else {
			varR = r / 12.92f;
		}
		if (g > 0.04045f) {
			varG = (float)(Math.pow((g + 0.055f) / 1.055f, 2.4f));
		} else {
			varG = g / 12.92f;
		}
		if (b > 0.04045f) {
			varB = (float)(Math.pow((b + 0.055) / 1.055, 2.4));
		} else {
			varB = b / 12.92f;
		}

		out.x = 0.4124f * varR + 0.3576f * varG + 0.1805f * varB;
		out.y = 0.2126f * varR + 0.7152f * varG + 0.0722f * varB;  
		out.z = 0.0193f * varR + 0.1192f * varG + 0.9505f * varB; 

		return out;
	}

	public static float fc(float t)
	{
		if (t > lab_e)
		{ 
			return (float)(Math.pow(t, 1.f/3.0f));
		}
		else 
		{
			// 0.13793103 is 16/116, so fc(0) returns 16/116 and L* of black comes out near 0.
			return t * 7.787f + 0.13793103f;
		}
	}

	public static float fc_inv(float t)
	{
		// t is (L+16)/116; above lab_e Y is t³, otherwise the linear form 116t-16 divided by
		// lab_k.
		if (Math.pow(t, 3.0) > lab_e)
		{ 
			return(float)(Math.pow(t, 3.0));
		}
		else 
		{
			return(116.0f*t  - 16.0f)/lab_k;
		}
	}


	public static Vector3 XYZtoLAB(Vector3 out, Vector3 in) 
	{
		out.x = 116.f * fc(in.y / refY) - 16.f;
		out.y = 500.f * (fc(in.x / refX) - fc(in.y / refY));
		out.z = 200.f * (fc(in.y / refY) - fc(in.z / refZ));
		return out;
	}
			
	public static Vector3 XYZtoLUV(Vector3 out, Vector3 in)
	{
		// u' and v' chromaticity share the denominator X+15Y+3Z; L itself depends on Y alone.
		float varU = (4.0f * in.x) / (in.x + (15.0f * in.y) + (3.0f * in.z));
		float varV = (9.0f * in.y )/ (in.x + (15.0f * in.y) + (3.0f * in.z));
	 
		out.x = 116.0f * fc(in.y / refY) - 16.0f;

		if (out.x == 0) {out.set(0, 0, 0); return out;}

		out.y = 13.0f * out.x * (varU - refU);
		out.z = 13.0f * out.x * (varV - refV);
		return out;
	}

	public static Vector3 RGBtoHSB(Vector3 hsb, Color color)
	{
		return RGBtoHSB(hsb, color.r, color.g, color.b);
	}

	/**
	 * Converts RGB color to HSB, each output component in the range 0..1.
	 */
	public static Vector3 RGBtoHSB(Vector3 hsb, float r, float g, float b)
	{
		float minRGB = Math.min(r,  Math.min(g,  b));
		float maxRGB = Math.max(r,  Math.max(g,  b));
		float deltaRGB = maxRGB - minRGB;

		if (deltaRGB == 0)
		{
			// This is a gray, no chroma...
			return hsb.set(0,0,minRGB);
		}
		else
		{
			// The smallest channel picks the base sector (red 3, blue 1, else 5) and the
			// normalized difference of the other two is subtracted, then scaled to 0..1: r=1,
			// g=0.5, b=0 gives (1-0.5)·60/360 ≈ 0.083, i.e. 30°.
			hsb.x = (((r == minRGB) ? 3 : ((b == minRGB) ? 1 : 5)) - ((r == minRGB) ? (g-b) : ((b == minRGB) ? (r-g) : (b-r)))/deltaRGB)*60.0f/360.0f;
			hsb.y = deltaRGB / maxRGB;
			hsb.z = maxRGB;
		}
		return hsb;
	}

	public static float RGBDifferenceSquared(float r1, float g1, float b1, float r2, float g2, float b2)
	{
		float r = r1 - r2;
		float g = g1 - g2;
		float b = b1 - b2;
		return r*r+g*g+b*b;
	}


	/**
	 * With 0..255 inputs the largest result is 3·255² = 195075, well within int.
	 */
	public static int RGBDifferenceSquaredInteger(int r1, int g1, int b1, int r2, int g2, int b2)
	{
		int r = r1 - r2;
		int g = g1 - g2;
		int b = b1 - b2;
		return r*r+g*g+b*b;
	}

	public static Color CMYKtoRGB(Color out, float c, float m, float y, float k)
	{
		// Each channel is (1-k)(1-ink): c=0.2, k=0.5 gives red 0.4.
		out.r = (1-k) * (1 - c);
		out.g = (1-k) * (1 - m);
		out.b = (1-k) * (1 - y);
		out.a = 1.0f;
		return out;
	}

	public static Color iCMYKtoRGB(Color out, float c, float m, float y, float k)
	{
		// No inversion: k=1 passes c, m and y straight through as r, g and b.
		out.r = k * (c);
		out.g = k * (m);
		out.b = k * (y);
		out.a = 1.0f;
		return out;
	}

	public static Color HSBtoRGB(Color out, Vector3 in)
	{
		// Scales 0..1 HSB components to degrees and percents for the overload below.
		return HSBtoRGB(out, in.x*360.0f, in.y*100.0f, in.z*100.0f);
	}

	public static Color HSBtoRGB(Color out, float h, float s, float v)
	{

	    float r = 0;
	    float g = 0; 
	    float b = 0; 

	    float s1 = s / 100.0f; 
	    float v1 = v / 100.0f;

	    // Wraps h into [0,360): -30 becomes 330 and 370 becomes 10.
	    h = h - ((float)Math.floor(h/360.0f)*360.0f);
	    float h1 = h/360.0f;

	    if (s1 == 0)
	    {
	      // no saturation: a gray
	      r = v1;
	      g = v1;
	      b = v1;
	    }
	    else
	    {
	    /* will be in the range from 0 to 5.9999999 
	       decimals count */
	    h1 *= 6.0f; 

	    // i is the 60° sector and f the fraction within it; h=90, s=100, v=100 gives h1=1.5, i=1,
	    // f=0.5, so r=q=0.5, g=1, b=p=0.
	    int i = (int)(h1);
	    float f = h1 - i;

	    float p = v1 * (1 - s1);
	    float q = v1 * (1 - s1 * f);
	    float t = v1 * (1 - s1 * (1 - f));

	    // The modulo maps a sector index of 6 back to sector 0.
	    switch (i % 6)
	    {
	      case 0:
	        r = v1;
	        g = t;
	        b = p;
	        break;
	      case 1:
	        r = q;
	        g = v1;
	        b = p;
	        break;
	      case 2:
	        r = p;
	        g = v1;
	        b = t;
	        break;
	      case 3:
	        r = p;
	        g = q;
	        b = v1;
	        break;
	      case 4: 
	        r = t;
	        g = p;
	        b = v1;
	        break;
	      case 5:
	        r = v1;
	        g = p;
	        b = q;
	        break;
	    }
	    }

	    out.set(r,g,b,1.0f);

	    return out;
	}
}
