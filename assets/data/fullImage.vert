// Quad over the whole canvas texture. a_texCoord0 is the point in u_line's space:
// (x / textureWidth, (imageHeight - y) / textureHeight).
attribute vec4 a_position;
attribute vec2 a_texCoord0;
uniform mat4 u_projTrans;
uniform vec2 u_offset;
varying vec2 v_texCoords;

void main() {
	v_texCoords = a_texCoord0;
	gl_Position = u_projTrans * vec4(a_position.xy + u_offset, 0.0, 1.0);
}
