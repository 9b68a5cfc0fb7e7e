precision mediump float;
uniform sampler2D u_sampler0;
varying vec4 v_color;
varying vec3 v_region;
void main() {
	gl_FragColor = v_color * texture2D(u_sampler0, v_region.xy + gl_PointCoord * v_region.z);
}
