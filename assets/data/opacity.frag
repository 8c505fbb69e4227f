#ifdef GL_ES
precision mediump float;
#endif
// Opacity bar: u_color fades in over a grey checkerboard from left (transparent) to right (opaque).
// u_dps is the bar size in dp, so the squares are CELL dp wide at any bar length.
uniform vec2 u_dps;
uniform vec3 u_color;
varying vec2 v_texCoords;

const float CELL = 8.0;

void main() {
	vec2 cell = floor(v_texCoords * u_dps / CELL);
	vec3 background = mod(cell.x + cell.y, 2.0) < 0.5 ? vec3(0.8) : vec3(0.55);
	gl_FragColor = vec4(mix(background, u_color, v_texCoords.x), 1.0);
}
