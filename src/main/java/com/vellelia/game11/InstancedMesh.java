/*
 * Mesh subclass that records in its own fields whether instanced rendering is on and with what
 * capacity, updating them in the libGDX enable and disable methods, so that isInstanced reports
 * the flag kept here.
 */
package com.vellelia.game11;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;

public class InstancedMesh extends Mesh {

    /**
     * Set by enableInstancedRendering and cleared by disableInstancedRendering before each calls
     * the superclass.
     */
    boolean instancingEnabled = false;
    /**
     * Keeps the last maxInstances passed in; disabling instancing does not reset it.
     */
    int instanceCapacity = 0;

    public InstancedMesh(boolean isStatic, int maxVertices, int maxIndices, VertexAttribute ... attributes) {
        super(isStatic, maxVertices, maxIndices, attributes);
    }

    @Override
    public boolean isInstanced() {
        return instancingEnabled;
    }

    @Override
    public Mesh disableInstancedRendering() {
        instancingEnabled = false;
        return super.disableInstancedRendering();
    }

    @Override
    public Mesh enableInstancedRendering(boolean isStatic, int maxInstances, VertexAttribute... attributes) {
        instancingEnabled = true;
        instanceCapacity = maxInstances;
        return super.enableInstancedRendering(isStatic, maxInstances, attributes);
    }

    public InstancedMesh(boolean isStatic, int maxVertices, int maxIndices, VertexAttributes attributes) {
        super(isStatic, maxVertices, maxIndices, attributes);
    }

}
