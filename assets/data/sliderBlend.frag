#ifdef GL_ES
precision mediump float;
#endif
// Plain grey ramp along the bar.
varying vec2 v_texCoords;

void main() {
	float t = v_texCoords.x;
	gl_FragColor = vec4(vec3(t), 1.0);
}
