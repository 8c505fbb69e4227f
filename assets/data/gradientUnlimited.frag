#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif
// Smooth gradient from u_color1 at the line's start to u_color2 at its end, shifted by the dither
// pattern. Points are in v_texCoords' space; dividing by u_ditherRatio (pattern size over texture
// size) turns them into pattern tiles, which are square in pixels for a square pattern.
uniform vec4 u_line;
uniform vec4 u_color1;
uniform vec4 u_color2;
uniform float u_dithering;
uniform sampler2D u_textureDither; // Gradient sets it with setUniformf(0); it samples unit 0, where the pattern is bound
uniform vec4 u_ditherUV;
uniform vec2 u_ditherRatio;
varying vec2 v_texCoords;

void main() {
	vec2 p = v_texCoords / u_ditherRatio;
	vec2 a = u_line.xy / u_ditherRatio;
	vec2 ab = u_line.zw / u_ditherRatio - a;
	float t = clamp(dot(p - a, ab) / dot(ab, ab), 0.0, 1.0);
	float d = texture2D(u_textureDither, mix(u_ditherUV.xy, u_ditherUV.zw, fract(p))).r;
	t = clamp(t + (d - 0.5) * u_dithering * 0.25, 0.0, 1.0);
	gl_FragColor = mix(u_color1, u_color2, t);
}
