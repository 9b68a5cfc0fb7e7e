attribute vec4 a_position;
attribute vec4 a_texCoord;
attribute vec4 a_color;
uniform mat4 u_mpMatrix;
varying vec4 v_color;
varying vec3 v_region;
varying vec2 v_rot;
void main() {
	gl_Position = u_mpMatrix * vec4(a_position.xyz, 1.0);
	gl_PointSize = a_texCoord.z;
	v_color = a_color;
	v_region = vec3(a_texCoord.xy, a_texCoord.w);
	v_rot = vec2(cos(a_position.w), sin(a_position.w));
}
