#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif
// HUSL saturation bar, 0..100 along the bar. u_origin is the current HUSL colour: (hue 0..360, saturation 0..100, lightness 0..100).
uniform vec3 u_origin;
varying vec2 v_texCoords;

// HUSL to RGB, ported from ColorUtil.HUSLtoRGB with maxChroma, LCHtoLUV, LUVtoXYZ and XYZtoRGB.
// h in degrees 0..360, s and l 0..100.
const vec3 M0 = vec3(3.24096, -1.53738, -0.49861);
const vec3 M1 = vec3(-0.96924, 1.87597, 0.04156);
const vec3 M2 = vec3(0.05563, -0.20398, 1.05697);
const float REF_U = 0.19783;
const float REF_V = 0.468319;
const float LAB_K = 903.2962;
const float LAB_E = 0.0088564;

// Smallest non-negative chroma where the channel with XYZ to RGB row m leaves 0..1.
float channelBound(vec3 m, float l, float sinH, float cosH, float sub1, float minChroma) {
	float top = (0.99915 * m.x + 1.05122 * m.y + 1.14460 * m.z) * sub1;
	float bottom = ((0.86330 * m.z - 0.17266 * m.y) * sinH + (0.12949 * m.z - 0.38848 * m.x) * cosH) * sub1;
	float b0 = l * top / bottom;
	float b1 = l * (top - 1.05122) / (bottom + 0.17266 * sinH);
	if (b0 >= 0.0 && b0 < minChroma) minChroma = b0;
	if (b1 >= 0.0 && b1 < minChroma) minChroma = b1;
	return minChroma;
}

float maxChroma(float l, float h) {
	float hrad = radians(h);
	float sinH = sin(hrad);
	float cosH = cos(hrad);
	float y = (l + 16.0) / 116.0;
	float sub = y * y * y;
	float sub1 = sub > LAB_E ? sub : l / LAB_K;
	float minChroma = 10000.0;
	minChroma = channelBound(M0, l, sinH, cosH, sub1, minChroma);
	minChroma = channelBound(M1, l, sinH, cosH, sub1, minChroma);
	return channelBound(M2, l, sinH, cosH, sub1, minChroma);
}

vec3 huslToRgb(float h, float s, float l) {
	if (l >= 99.99) return vec3(1.0);
	if (l <= 0.01) return vec3(0.0);
	float c = maxChroma(l, h) / 100.0 * s;
	float hrad = radians(h);
	float varU = c * cos(hrad) / (13.0 * l) + REF_U;
	float varV = c * sin(hrad) / (13.0 * l) + REF_V;
	float fy = (l + 16.0) / 116.0;
	float y = fy * fy * fy > LAB_E ? fy * fy * fy : (116.0 * fy - 16.0) / LAB_K;
	float x = -(9.0 * y * varU) / ((varU - 4.0) * varV - varU * varV);
	float z = (9.0 * y - 15.0 * varV * y - varV * x) / (3.0 * varV);
	vec3 xyz = vec3(x, y, z);
	vec3 rgb = vec3(dot(M0, xyz), dot(M1, xyz), dot(M2, xyz));
	vec3 high = 1.055 * pow(max(rgb, vec3(0.0031308)), vec3(1.0 / 2.4)) - 0.055;
	return clamp(mix(rgb * 12.92, high, vec3(greaterThan(rgb, vec3(0.0031308)))), 0.0, 1.0);
}

void main() {
	float t = v_texCoords.x;
	gl_FragColor = vec4(huslToRgb(u_origin.x, t * 100.0, u_origin.z), 1.0);
}
