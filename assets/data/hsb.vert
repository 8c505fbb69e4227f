// Colour-slider bar. u_off moves the bar up by whole rows, so one mesh serves every row.
attribute vec4 a_position;
attribute vec2 a_texCoord0;
uniform mat4 u_projectionViewMatrix;
uniform float u_off;
varying vec2 v_texCoords;

void main() {
	v_texCoords = a_texCoord0;
	gl_Position = u_projectionViewMatrix * vec4(a_position.x, a_position.y + u_off, 0.0, 1.0);
}
