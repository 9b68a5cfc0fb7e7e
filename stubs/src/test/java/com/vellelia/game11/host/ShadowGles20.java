// Stand-in for the GPU driver behind android.opengl.GLES20 (the renderer): a Robolectric shadow that draws
// nothing and answers the queries plainly: an OpenGL ES 3.0 version, vendor, renderer and extension string;
// fresh ids for textures, buffers, frame and render buffers, shaders and programs; compile and link succeed;
// frame buffers are complete; no active attributes or uniforms are reported. Every other call is a no-op.
package com.vellelia.game11.host;

import android.opengl.GLES20;
import java.nio.IntBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGles20 {
	public static final String VERSION = "OpenGL ES 3.0 stand-in";
	public static final String VENDOR = "stand-in";
	public static final String RENDERER = "stand-in (nothing drawn)";
	public static final String EXTENSIONS = "GL_OES_depth_texture GL_OES_packed_depth_stencil GL_OES_rgb8_rgba8"
			+ " GL_OES_standard_derivatives GL_OES_vertex_array_object GL_EXT_texture_format_BGRA8888";
	private static int nextId = 1;

	static synchronized int id() {
		// Ids rise from 1 across every object kind and are never reused, while a driver numbers
		// each kind apart and may hand out deleted names again.
		return nextId++;
	}

	static void ids(int n, int[] out, int offset) {
		for (int i = 0; i < n; i++) out[offset + i] = id();
	}

	static void ids(int n, IntBuffer out) {
		for (int i = 0; i < n; i++) out.put(out.position() + i, id());
	}

	@Implementation
	protected static String glGetString(int name) {
		switch (name) {
		case GLES20.GL_VERSION: return VERSION;
		case GLES20.GL_VENDOR: return VENDOR;
		case GLES20.GL_RENDERER: return RENDERER;
		case GLES20.GL_EXTENSIONS: return EXTENSIONS;
		case GLES20.GL_SHADING_LANGUAGE_VERSION: return "OpenGL ES GLSL ES 3.00";
		default: return null;
		}
	}

	@Implementation
	protected static void glGenTextures(int n, int[] textures, int offset) { ids(n, textures, offset); }

	@Implementation
	protected static void glGenTextures(int n, IntBuffer textures) { ids(n, textures); }

	@Implementation
	protected static void glGenBuffers(int n, int[] buffers, int offset) { ids(n, buffers, offset); }

	@Implementation
	protected static void glGenBuffers(int n, IntBuffer buffers) { ids(n, buffers); }

	@Implementation
	protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) { ids(n, framebuffers, offset); }

	@Implementation
	protected static void glGenFramebuffers(int n, IntBuffer framebuffers) { ids(n, framebuffers); }

	@Implementation
	protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) { ids(n, renderbuffers, offset); }

	@Implementation
	protected static void glGenRenderbuffers(int n, IntBuffer renderbuffers) { ids(n, renderbuffers); }

	@Implementation
	protected static int glCreateShader(int type) { return id(); }

	@Implementation
	protected static int glCreateProgram() { return id(); }

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) { params[offset] = status(pname); }

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, IntBuffer params) { params.put(params.position(), status(pname)); }

	@Implementation
	protected static void glGetProgramiv(int program, int pname, int[] params, int offset) { params[offset] = status(pname); }

	@Implementation
	protected static void glGetProgramiv(int program, int pname, IntBuffer params) { params.put(params.position(), status(pname)); }

	/** Compiled, linked, valid: 1; counts and lengths: 0. */
	static int status(int pname) {
		return pname == GLES20.GL_COMPILE_STATUS || pname == GLES20.GL_LINK_STATUS || pname == GLES20.GL_VALIDATE_STATUS ? 1 : 0;
	}

	@Implementation
	protected static String glGetShaderInfoLog(int shader) { return ""; }

	@Implementation
	protected static String glGetProgramInfoLog(int program) { return ""; }

	/**
	 * Complete whatever is attached; a driver checks the attachments.
	 */
	@Implementation
	protected static int glCheckFramebufferStatus(int target) { return GLES20.GL_FRAMEBUFFER_COMPLETE; }
}
