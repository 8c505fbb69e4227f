#ifdef GL_ES
precision mediump float;
#endif
// Brightness bar; hue and saturation come from u_origin (HSB, 0..1). Unset, it is a black to white ramp.
uniform vec3 u_origin;
varying vec2 v_texCoords;

// h, s, b all 0..1
vec3 hsbToRgb(float h, float s, float b) {
	vec3 p = abs(fract(vec3(h) + vec3(0.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
	return b * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), s);
}

void main() {
	float t = v_texCoords.x;
	gl_FragColor = vec4(hsbToRgb(u_origin.x, u_origin.y, t), 1.0);
}
