#ifdef GL_ES
precision mediump float;
#endif
// Tiles the current black and white pattern over the quad: black shows the primary colour,
// white the secondary. u_patternCoords is (u, v2, u2, v) of the pattern's region, u_patternFits how
// many tiles fit across the quad.
uniform sampler2D u_pattern;
uniform vec4 u_patternCoords;
uniform vec2 u_patternFits;
uniform vec4 u_primaryColor;
uniform vec4 u_secondaryColor;
varying vec2 v_texCoords;

void main() {
	vec2 l = fract(v_texCoords * u_patternFits);
	vec2 uv = vec2(mix(u_patternCoords.x, u_patternCoords.z, l.x), mix(u_patternCoords.w, u_patternCoords.y, l.y));
	gl_FragColor = mix(u_primaryColor, u_secondaryColor, step(0.5, texture2D(u_pattern, uv).r));
}
