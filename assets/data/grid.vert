attribute vec4 a_position;
uniform mat4 u_projectionViewMatrix;
uniform float u_thickness;

void main() {
	gl_PointSize = u_thickness;
	gl_Position = u_projectionViewMatrix * a_position;
}
