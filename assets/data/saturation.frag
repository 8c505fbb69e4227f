#ifdef GL_ES
precision mediump float;
#endif
// Saturation bar; hue and brightness come from u_origin (HSB, 0..1).
uniform vec3 u_origin;
varying vec2 v_texCoords;

// h, s, b all 0..1
vec3 hsbToRgb(float h, float s, float b) {
	vec3 p = abs(fract(vec3(h) + vec3(0.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
	return b * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), s);
}

void main() {
	float t = v_texCoords.x;
	gl_FragColor = vec4(hsbToRgb(u_origin.x, t, u_origin.z), 1.0);
}
