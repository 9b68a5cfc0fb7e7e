precision mediump float;
uniform sampler2D u_sampler0;
varying vec4 v_color;
varying vec3 v_region;
varying vec2 v_rot;
void main() {
	vec2 c = gl_PointCoord - 0.5;
	vec2 uv = vec2(v_rot.x * c.x - v_rot.y * c.y, v_rot.y * c.x + v_rot.x * c.y) + 0.5;
	gl_FragColor = v_color * texture2D(u_sampler0, v_region.xy + clamp(uv, 0.0, 1.0) * v_region.z);
}
