#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif
// Banded gradient: the position along the line, shifted by the dither pattern, picks a texel of
// u_texturePalette (256 x 1, primary to secondary in bands). Points are in v_texCoords' space;
// dividing by u_ditherRatio (pattern size over texture size) turns them into pattern tiles.
uniform vec4 u_line;
uniform float u_dithering;
uniform sampler2D u_texturePalette;
uniform sampler2D u_textureDither;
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
	gl_FragColor = texture2D(u_texturePalette, vec2((t * 255.0 + 0.5) / 256.0, 0.5));
}
