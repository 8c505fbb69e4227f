#ifdef GL_ES
precision mediump float;
#endif
// Yellow bar; u_origin is (C, M, Y), 0..1, and RGB = 1 - CMY.
uniform vec3 u_origin;
varying vec2 v_texCoords;

void main() {
	float t = v_texCoords.x;
	gl_FragColor = vec4(1.0 - vec3(u_origin.x, u_origin.y, t), 1.0);
}
