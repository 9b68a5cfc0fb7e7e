attribute vec3 a_position;
attribute vec3 a_normal;
uniform mat4 u_pMatrix;
uniform mat4 u_mvMatrix;
uniform vec3 u_vecToLightModelNorm;
uniform vec4 u_materialAmbient;
uniform vec4 u_materialDiffuse;
varying vec4 v_color;
void main() {
	float d = max(dot(a_normal, u_vecToLightModelNorm), 0.0);
	v_color = vec4(u_materialAmbient.rgb * 0.5 + u_materialDiffuse.rgb * d * 0.6, u_materialDiffuse.a);
	gl_Position = u_pMatrix * u_mvMatrix * vec4(a_position, 1.0);
}
