#ifdef GL_ES
precision mediump float;
#endif
// Blue bar; red and green come from u_origin (RGB, 0..1).
uniform vec3 u_origin;
varying vec2 v_texCoords;

void main() {
	float t = v_texCoords.x;
	gl_FragColor = vec4(vec3(u_origin.x, u_origin.y, t), 1.0);
}
