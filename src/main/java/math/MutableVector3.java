package math;

import com.badlogic.gdx.math.Vector3;

/** The game's vector: libGDX's Vector3. */
public class MutableVector3 extends Vector3 {

	public MutableVector3() {
	}

	public MutableVector3(float x, float y, float z) {
		super(x, y, z);
	}
}
