#ifdef GL_ES
precision mediump float;
#endif
uniform vec4 u_value;

void main() {
	gl_FragColor = u_value;
}
