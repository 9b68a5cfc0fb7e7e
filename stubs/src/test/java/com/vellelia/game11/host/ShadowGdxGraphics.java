// Stand-in for the device's EGL check: libGDX's AndroidGraphics.checkGL20 asks EGL (native, absent under
// Robolectric) whether OpenGL ES 2.0 is there; this Robolectric shadow answers yes. Nothing else is changed.
package com.vellelia.game11.host;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidGraphics.class)
public class ShadowGdxGraphics {
	@Implementation
	protected boolean checkGL20() {
		// Always yes, unlike libGDX, which queries EGL.
		return true;
	}
}
