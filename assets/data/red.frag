#ifdef GL_ES
precision mediump float;
#endif
// Red bar; green and blue come from u_origin (RGB, 0..1).
uniform vec3 u_origin;
varying vec2 v_texCoords;

void main() {
	float t = v_texCoords.x;
	gl_FragColor = vec4(vec3(t, u_origin.y, u_origin.z), 1.0);
}
