// Stand-in for the GPU driver behind android.opengl.GLES30 (used through libGDX's AndroidGL30): a Robolectric
// shadow that hands out fresh vertex array ids. Every other GL ES 3.0 call is a no-op; nothing is drawn.
package com.vellelia.game11.host;

import android.opengl.GLES30;
import java.nio.IntBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES30.class)
public class ShadowGles30 {
	@Implementation
	protected static void glGenVertexArrays(int n, int[] arrays, int offset) { ShadowGles20.ids(n, arrays, offset); }

	@Implementation
	protected static void glGenVertexArrays(int n, IntBuffer arrays) { ShadowGles20.ids(n, arrays); }
}
