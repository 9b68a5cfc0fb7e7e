/*
 * Satisfies libGDX's GroupStrategy with hooks that do nothing: every decal is put in group 0, no
 * shader is given for any group, and the camera passed to the constructor is not kept.
 */
package app.graphics;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.GroupStrategy;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;

/** The group strategy DecalManager's DecalBatch is built with. No decal is ever added, so every group hook does nothing. */
public class DecalGroupStrategy implements GroupStrategy {
	public DecalGroupStrategy(Camera camera) {
	}

	@Override
	public ShaderProgram getGroupShader(int group) {
		return null;
	}

	@Override
	public int decideGroup(Decal decal) {
		// All decals share group 0, so there is never an order among groups to settle.
		return 0;
	}

	@Override
	public void beforeGroup(int group, Array<Decal> contents) {
	}

	@Override
	public void afterGroup(int group) {
	}

	@Override
	public void beforeGroups() {
	}

	@Override
	public void afterGroups() {
	}
}
