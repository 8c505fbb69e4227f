#ifdef GL_ES
precision mediump float;
#endif
// Cyan bar; u_origin is (C, M, Y), 0..1, and RGB = 1 - CMY.
uniform vec3 u_origin;
varying vec2 v_texCoords;

void main() {
	float t = v_texCoords.x;
	gl_FragColor = vec4(1.0 - vec3(t, u_origin.y, u_origin.z), 1.0);
}
