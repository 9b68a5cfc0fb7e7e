/*
 * Collects model parts into per-blend-mode buckets and draws each bucket with as few texture,
 * shader and mesh switches as possible. Each bucket in groups is a list of TextureGroup, each
 * holding ShaderGroups, each holding MaterialGroups whose items sit in a linked list sorted by
 * cameraDistSq and built from nodes in the shared nodePool. groups and blendStates are parallel,
 * so the blend state at index i tells how bucket i is drawn. Items come in through addDecals or
 * addDecalWithBlend and are drawn by renderOpaque, renderAdditive and renderBlended. resetPool
 * empties every list but keeps the group structure for the next round.
 */
package com.vellelia.game11;

import com.badlogic.gdx.Gdx;
import app.graphics.DecalGroupStrategy;
import app.graphics.RenderContext;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;

// ============================================================================
//                            D e c a l M a n a g e r
//
// Decal and transparent mesh renderer.
// Groups objects by texture, shader, and material to minimize GPU state changes.
// Supports multiple blend modes for different transparency effects.
// ============================================================================
public class DecalManager implements Disposable, RenderContext
{
    // ============================================================================
    // Nested type: ShaderGroup
    // ============================================================================
    private final class ShaderGroup implements Disposable
    {
        // Shader reference
        public ShaderProgram shader = null;

        // Number of objects using this shader
        int count = 0;

        // Materials using this shader
        Array<MaterialGroup> materials = new Array<MaterialGroup>();

        /**
         * Records only the shader. The caller then passes the same item to add and raises count
         * itself.
         */
        ShaderGroup(ShadedModelInstance item)
        {
            shader = item.shader;
        }

        // Add object to appropriate material group
        void add(ShadedModelInstance item)
        {
            // Items are matched to a MaterialGroup by identity of their model. Setting i2 past the
            // end stops the scan after the first match, and a new group is appended only when none
            // matched.
            int count = materials.size;
            boolean found = false;

            for (int i2 = 0; i2 < count; i2++)
            {
                MaterialGroup group = materials.get(i2);

                if (group.material == item.model)
                {
                    group.insertSorted(item);
                    i2 = materials.size + 1;
                    found = true;
                }
            }

            if (!found)
            {
                MaterialGroup group = new MaterialGroup(item);

                group.insertSorted(item);
                materials.add(group);
            }
        }

        @Override
        public void dispose()
        {
            // Resets the item count and lets each material group drop its references. The
            // materials array itself keeps its entries.
            count = 0;

            for (int i0 = 0; i0 < materials.size; i0++)
            {
                materials.get(i0).dispose();
            }
        }
    }

    // ============================================================================
    // Nested type: TextureGroup
    // ============================================================================
    private final class TextureGroup implements Disposable
    {
        // Texture reference
        public Texture texture = null;

        // Shaders using this texture
        Array<ShaderGroup> shaders = new Array<ShaderGroup>();

        /**
         * Keeps only the diffuse map. Items are compared to it by reference, so two separately
         * loaded textures with the same image still form two groups.
         */
        TextureGroup(ShadedModelInstance item)
        {
            texture = item.diffuseMap;
        }

        // Add object to appropriate shader group
        void add(ShadedModelInstance item)
        {
            // Finds the shader group whose shader is the same object as the item's, adds the item
            // there and counts it in that group's count. renderGroup reads that count to decide
            // whether to begin and end the mesh batch.
            int count = shaders.size;
            boolean found = false;

            for (int i1 = 0; i1 < count; i1++)
            {
                ShaderGroup group = shaders.get(i1);

                if (group.shader == item.shader)
                {
                    group.add(item);
                    group.count += 1;
                    i1 = shaders.size + 1;
                    found = true;
                }
            }

            if (!found)
            {
                ShaderGroup group = new ShaderGroup(item);

                group.add(item);
                group.count += 1;
                shaders.add(group);
            }
        }

        @Override
        public void dispose()
        {
            for (int i0 = 0; i0 < shaders.size; i0++)
            {
                shaders.get(i0).dispose();
            }
        }
    }

    // ============================================================================
    private final class BlendState
    {
        // Blend state
        boolean enabled = false;

        // Source blend factor
        int srcFactor = -1;

        // Destination blend factor
        int dstFactor = -1;
    }

    // ============================================================================
    private final class MaterialGroup implements Disposable
    {
        // Material reference
        public InstancedMesh material = null;

        // Head of linked list
        Node head = null;

        /**
         * Each material group takes one pool node as its head, with a null item, so insertSorted
         * always has a list to walk. When the pool is used up it grows by 50 slots and only the
         * new slots get fresh nodes, since resizeArray already copied the old references.
         */
        MaterialGroup(ShadedModelInstance item)
        {
            material = item.model;

            if (usedNodes >= DecalManager.this.nodePool.length)
            {
                DecalManager.this.nodePool = (Node[]) resizeArray(DecalManager.this.nodePool, DecalManager.this.nodePool.length + 50);

                for (int i1 = usedNodes, limit = DecalManager.this.nodePool.length; i1 < limit; i1++)
                {
                    DecalManager.this.nodePool[i1] = new Node();
                }
            }

            Node q = DecalManager.this.nodePool[usedNodes++];

            head = q;
            q.next = null;
            q.item = null;
        }

        // Insert object sorted by cameraDistSq
        void insertSorted(ShadedModelInstance item)
        {
            // Walks the list with t one node behind u, and stops when u is set to null. A node
            // with a larger cameraDistSq gets the new node linked in before it, so the list stays
            // in ascending distance and equal distances keep their insertion order. Reaching the
            // tail appends the node, and an empty head simply takes the item. Example: for a list
            // 2, 5, a new item at 4 passes 2, stops at 5 and links 2, 4, 5, while a new item at 1
            // becomes the head.
            Node t = null;
            Node u = head;

            if (usedNodes < DecalManager.this.nodePool.length)
            {
                Node p = DecalManager.this.nodePool[usedNodes++];

                p.item = item;

                while (u != null)
                {
                    if (u.item != null)
                    {
                        if (u.item.cameraDistSq > item.cameraDistSq)
                        {
                            if (t != null)
                            {
                                t.next = p;
                            }
                            else
                            {
                                head = p;
                            }

                            p.next = u;
                            u = null;
                        }
                        else
                        {
                            if (u.next != null)
                            {
                                t = u;
                                u = u.next;
                            }
                            else
                            {
                                u.next = p;
                                p.next = null;
                                u = null;
                            }
                        }
                    }
                    else
                    {
                        u.item = item;
                        u = null;
                    }
                }
            }
            else
            {
                // With no free node, the pool grows by 50 and the call repeats. After growing,
                // usedNodes is below the length, so the retry takes the first branch and does not
                // recurse again.
                DecalManager.this.nodePool = (Node[]) resizeArray(DecalManager.this.nodePool, DecalManager.this.nodePool.length + 50);

                for (int i1 = usedNodes, limit = DecalManager.this.nodePool.length; i1 < limit; i1++)
                {
                    DecalManager.this.nodePool[i1] = new Node();
                }

                insertSorted(item);
            }
        }

        @Override
        public void dispose()
        {
            // Only drops references; the head node stays in nodePool.
            material = null;
            head = null;
        }
    }

    // ============================================================================
    private final class Node
    {
        // Next node in list
        Node next = null;

        // Item content
        ShadedModelInstance item = null;
    }

    // ============================================================================
    //      D A T A
    // ============================================================================
    // Texture per group data
    private Array<Array<TextureGroup>> groups = new Array<Array<TextureGroup>>(3);

    // Blend modes for each group
    private Array<BlendState> blendStates = new Array<DecalManager.BlendState>(3);

    // Nodes in use
    private int usedNodes = 0;

    // Node memory pool
    private Node[] nodePool = null;

    // Mesh renderer
    private MeshBatch renderer;

    // Decal renderer
    private DecalBatch decalBatch = null;

    // Instance data buffer
    private FloatArray instanceData;

    /**
     * Sets up three fixed buckets: index 0 for parts from addDecals that are not dirty, index 1
     * for renderAdditive, and index 2 for dirty parts, which is the first bucket renderBlended
     * draws. Only bucket 2 has blending switched on, with GL_SRC_COLOR and GL_ONE. Buckets 0 and 1
     * keep the disabled default with factors of -1.
     */
    DecalManager()
    {
        instanceData = new FloatArray();
        groups.add(new Array<TextureGroup>());
        groups.add(new Array<TextureGroup>());
        groups.add(new Array<TextureGroup>());

        int count = 1;

        // The pool starts with a single node and grows 50 at a time when a MaterialGroup runs out.
        nodePool = new Node[count];

        for (int i2 = 0; i2 < count; i2++)
        {
            nodePool[i2] = new Node();
        }

        decalBatch = null;
        // App.perspCamera is read here, so it must be set up before a DecalManager is built.
        decalBatch = new DecalBatch(new DecalGroupStrategy(App.perspCamera));
        blendStates.add(new BlendState());
        blendStates.add(new BlendState());
        blendStates.add(new BlendState());
        blendStates.get(2).enabled = true;
        blendStates.get(2).srcFactor = GL20.GL_SRC_COLOR;
        blendStates.get(2).dstFactor = GL20.GL_ONE;
    }

    /**
     * Builds a new array of the same component type through reflection and copies min(old, new)
     * elements, so the result can be cast back to Node[]. Growing a 1-slot pool to 51 copies one
     * reference and leaves 50 null slots, which the callers fill.
     */
    static Object resizeArray(Object oldArray, int newSize)
    {
        int oldSize = java.lang.reflect.Array.getLength(oldArray);
        Class elemType = oldArray.getClass().getComponentType();
        Object newArray = java.lang.reflect.Array.newInstance(elemType, newSize);
        int preserveLength = Math.min(oldSize, newSize);

        if (preserveLength > 0)
        {
            System.arraycopy(oldArray, 0, newArray, 0, preserveLength);
        }

        return newArray;
    }

    private void renderGroup(Camera camera, int index)
    {
        // Draws one bucket. Texture, shader and mesh are switched only when they differ from the
        // last ones used, and each shader group that holds items is wrapped in a MeshBatch begin
        // and end pair.
        int count = groups.get(index).size;

        // Enable blending for this group
        if (count > 0)
        {
            BlendState state = blendStates.get(index);

            // Blending is turned on only for a non-empty bucket whose state is enabled with a set
            // source factor. Otherwise the GL blend state is left as it was.
            if (state.enabled && state.srcFactor != -1)
            {
                Gdx.gl.glEnable(GL20.GL_BLEND);
                Gdx.gl.glBlendFunc(state.srcFactor, state.dstFactor);
            }
        }

        // These carry over between groups, so a texture shared by consecutive material groups is
        // bound once. lastShader and lastInstance are reset at the end of each shader group.
        ShaderProgram lastShader = null;
        Texture lastTexture = null;
        InstancedMesh lastMesh = null;
        ShadedModelInstance lastInstance = null;

        // Loop through texture groups
        for (int index0 = 0; index0 < count; index0++)
        {
            TextureGroup currentGroup = groups.get(index).get(index0);
            int shaderCount = currentGroup.shaders.size;

            // Loop through shader groups
            for (int index1 = 0; index1 < shaderCount; index1++)
            {
                ShaderGroup currentShader = currentGroup.shaders.get(index1);

                // Start the mesh batch when this shader group has batched objects
                if (currentShader.count > 0)
                {
                    // The MeshBatch is created on first use and reused by later calls.
                    if (renderer == null)
                    {
                        renderer = new MeshBatch(new MeshBatch.MeshPool());
                    }

                    renderer.begin();
                }

                // Loop through shader materials
                for (int index2 = 0, count2 = currentShader.materials.size; index2 < count2; index2++)
                {
                    MaterialGroup currentMaterial = currentShader.materials.get(index2);

                    // A null head item means the list is empty, for example after resetPool, so
                    // the group is skipped without binding anything.
                    if (currentMaterial.head.item != null && currentMaterial.material != null)
                    {
                        if (lastTexture != currentGroup.texture)
                        {
                            if (currentGroup.texture != null)
                            {
                                // Bind only if needed
                                currentGroup.texture.bind();
                            }

                            lastTexture = currentGroup.texture;
                        }

                        if (lastShader != currentShader.shader)
                        {
                            // The shader is started once per shader group. u_texture is pointed at
                            // texture unit 0 only when some texture has been bound during this
                            // call.
                            currentShader.shader.begin();

                            // Bind texture unit 0
                            if (currentShader.shader.hasUniform("u_texture")
                                && (lastTexture != null))
                            {
                                currentShader.shader.setUniformi("u_texture", 0);
                            }

                            lastShader = currentShader.shader;
                        }

                        // Bind the mesh now unless it is rendered instanced
                        if (null != currentMaterial.material)
                        {
                            // A non-instanced mesh is bound here once for its whole list. An
                            // instanced mesh is bound at each flush, after its instance data is
                            // set.
                            if (!currentMaterial.material.instancingEnabled)
                            {
                                currentMaterial.material.bind(lastShader);
                            }

                            lastMesh = currentMaterial.material;
                        }

                        // counter is the write offset into instanceData, returned by each
                        // writeInstanceData call. batched counts the items in the current
                        // instanced batch.
                        Node current = currentMaterial.head;
                        int counter = 0;
                        int batched = 0;

                        // Instanced meshes draw at most instanceCapacity items per call. When the
                        // buffer is full it is flushed, and the current item starts the next batch
                        // so it isn't lost. With instanceCapacity 4 and 10 items, the batches are 4,
                        // 4 and 2.
                        do
                        {
                            if (current.item != null)
                            {
                                if (lastMesh.instancingEnabled)
                                {
                                    if (batched < lastMesh.instanceCapacity)
                                    {
                                        batched++;
                                        counter = current.item.writeInstanceData(instanceData, counter);
                                        lastInstance = current.item;
                                    }
                                    else
                                    {
                                        // Populate attributes from instance data
                                        lastMesh.setInstanceData(instanceData.items, 0, instanceData.size);
                                        lastMesh.bind(lastShader);
                                        lastInstance.applyBasicUniforms(camera);
                                        lastMesh.unbind(lastShader);
                                        instanceData.clear();
                                        counter = current.item.writeInstanceData(instanceData, 0);
                                        batched = 1;
                                    }
                                }
                                else
                                {
                                    // Without instancing, each item applies its own lighting
                                    // uniforms against the mesh bound above.
                                    current.item.applyLightingUniforms(camera, true, true, true);
                                }
                            }

                            current = current.next;
                        }
                        while (current != null);

                        // The last, partly filled instanced batch is drawn here, and lastInstance,
                        // the last item written, supplies the basic uniforms.
                        if (lastMesh.instancingEnabled)
                        {
                            // Populate attributes from instance data
                            lastMesh.setInstanceData(instanceData.items, 0, instanceData.size);
                            lastMesh.bind(lastShader);
                            lastInstance.applyBasicUniforms(camera);
                            instanceData.clear();
                        }

                        // Unbind mesh
                        lastMesh.unbind(lastShader);
                        lastMesh = null;
                    }
                }

                // Render current batch
                if (currentShader.count > 0)
                {
                    // Each shader group with items ends its mesh batch with the last shader and
                    // instance used. lastInstance is then cleared so the next group starts without
                    // one.
                    renderer.end(lastShader, lastInstance, camera);
                    lastInstance = null;
                }

                // Ending the shader here means the next shader group calls begin again, even when
                // it uses the same shader.
                if (lastShader != null)
                {
                    lastShader.end();
                    lastShader = null;
                }
            }
        }
    }

    // Free memory
    @Override
    public void dispose()
    {
        // Disposes every texture group and empties every bucket, but groups and blendStates keep
        // their entries. nodePool and decalBatch are null afterwards, so addDecals,
        // addDecalWithBlend and flushBatch must not be called again.
        for (int i0 = 0, l0 = groups.size; i0 < l0; i0++)
        {
            for (int i1 = 0, l1 = groups.get(i0).size; i1 < l1; i1++)
            {
                groups.get(i0).get(i1).dispose();
            }

            groups.get(i0).clear();
        }

        usedNodes = 0;
        nodePool = null;
        decalBatch.dispose();
        decalBatch = null;
    }

    // Group visible parts of this instance by texture
    public void addDecals(SceneModelBase instance)
    {
        // Each visible part with a model goes into bucket 0 when not dirty and into bucket 2 when
        // dirty. Inside the bucket it joins the texture group whose diffuse map is the same
        // object, and a missing texture group is created and appended. Example: two clean parts
        // sharing a texture plus one dirty part give one texture group in bucket 0 holding two
        // items and one texture group in bucket 2.
        for (int i1 = 0, l1 = instance.parts.length; i1 < l1; i1++)
        {
            if (instance.parts[i1] != null && instance.parts[i1].visible)
            {
                if (instance.parts[i1] != null && instance.parts[i1].model != null)
                {
                    if (!instance.parts[i1].dirty)
                    {
                        int count = groups.get(0).size;
                        boolean found = false;

                        for (int i2 = 0; i2 < count; i2++)
                        {
                            TextureGroup group = groups.get(0).get(i2);

                            if (group.texture == instance.parts[i1].diffuseMap)
                            {
                                group.add(instance.parts[i1]);
                                i2 = groups.get(0).size + 1;
                                found = true;
                            }
                        }

                        if (!found)
                        {
                            // The constructor only records the texture, so the part is added
                            // separately.
                            TextureGroup group = new TextureGroup(instance.parts[i1]);

                            group.add(instance.parts[i1]);
                            groups.get(0).add(group);
                        }
                    }
                    else
                    {
                        int count = groups.get(2).size;
                        boolean found = false;

                        for (int i2 = 0; i2 < count; i2++)
                        {
                            TextureGroup group = groups.get(2).get(i2);

                            if (group.texture == instance.parts[i1].diffuseMap)
                            {
                                group.add(instance.parts[i1]);
                                i2 = groups.get(2).size + 1;
                                found = true;
                            }
                        }

                        if (!found)
                        {
                            TextureGroup group = new TextureGroup(instance.parts[i1]);

                            group.add(instance.parts[i1]);
                            groups.get(2).add(group);
                        }
                    }
                }
            }
        }
    }

    // Add object to group with custom blend mode
    public void addDecalWithBlend(ShadedModelInstance part, int srcFactor, int dstFactor)
    {
        // Looks through buckets from index 2 up for one whose source and destination factors both
        // match, and puts the part in that bucket's texture group for the part's diffuse map,
        // creating the group if needed. A call with GL_SRC_COLOR and GL_ONE lands in bucket 2 as
        // long as setBlendFunc has not changed that bucket.
        int groupCount = groups.size;
        boolean found = false;

        // Check for existing blend state match
        for (int i1 = 2; i1 < groupCount; i1++)
        {
            BlendState bs = blendStates.get(i1);

            if (bs.srcFactor == srcFactor && bs.dstFactor == dstFactor)
            {
                int count = groups.get(i1).size;

                for (int i2 = 0; i2 < count; i2++)
                {
                    TextureGroup group = groups.get(i1).get(i2);

                    if (group.texture == part.diffuseMap)
                    {
                        group.add(part);
                        i2 = count + 1;
                        found = true;
                    }
                }

                if (!found)
                {
                    TextureGroup group = new TextureGroup(part);

                    group.add(part);
                    groups.get(i1).add(group);
                    found = true;
                    // Setting i1 past the end stops the bucket search once the new texture group
                    // is stored.
                    i1 = groups.size + 1;
                }
            }
        }

        // Create new group if no match found
        if (!found)
        {
            // With no match, a new bucket and its blend state are appended together so both arrays
            // stay aligned by index. Example: with three buckets, the first call using a new
            // factor pair creates bucket 3, which renderBlended then draws after bucket 2.
            groups.add(new Array<TextureGroup>());
            blendStates.add(new BlendState());

            int newGroupIndex = groups.size - 1;
            TextureGroup group = new TextureGroup(part);
            group.add(part);
            groups.get(newGroupIndex).add(group);

            BlendState bs = blendStates.get(newGroupIndex);
            bs.enabled = true;
            bs.srcFactor = srcFactor;
            bs.dstFactor = dstFactor;
        }
    }

    // Free object pool
    public void resetPool()
    {
        // Rewinds the pool and gives each material group one fresh empty head, in the same order
        // every time. Items from the last round are dropped while buckets, texture groups, shader
        // groups and material groups stay in place. The pool has at least one slot per material
        // group, since each group took a node when it was built and the pool only shrinks on
        // dispose, which also clears the groups.
        usedNodes = 0;

        for (int i0 = 0, l0 = groups.size; i0 < l0; i0++)
        {
            for (int i1 = 0, l1 = groups.get(i0).size; i1 < l1; i1++)
            {
                TextureGroup group = groups.get(i0).get(i1);

                for (int index1 = 0; index1 < group.shaders.size; index1++)
                {
                    ShaderGroup shaderGroup = group.shaders.get(index1);
                    // A zero count lets renderGroup skip begin and end for shader groups that get
                    // no new items.
                    shaderGroup.count = 0;

                    for (int index2 = 0; index2 < shaderGroup.materials.size; index2++)
                    {
                        MaterialGroup materialGroup = shaderGroup.materials.get(index2);
                        Node temp = nodePool[usedNodes++];

                        // Reset the material list to a single empty node
                        materialGroup.head = temp;
                        temp.next = null;
                        temp.item = null;
                    }
                }
            }
        }
    }

    // Flush remaining objects
    public void flushBatch(Camera camera)
    {
        // Depth testing is switched off before the decal batch draws its queued decals, and stays
        // off after this call.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        decalBatch.flush();
    }

    // Render all transparent objects grouped by blend mode
    public void renderBlended(Camera camera)
    {
        // Buckets are drawn in the order they were created, so buckets added by addDecalWithBlend
        // come after bucket 2.
        int count = groups.size;

        // Start after opaque and additive groups
        for (int index0 = 2; index0 < count; index0++)
        {
            renderGroup(camera, index0);
        }
    }

    public void renderOpaque(Camera camera)
    {
        renderGroup(camera, 0);
    }

    public void renderAdditive(Camera camera)
    {
        renderGroup(camera, 1);
    }

    /**
     * Changes only the factors of bucket 2, whose enabled flag is already true from the
     * constructor. Later addDecalWithBlend calls match against the new pair.
     */
    public void setBlendFunc(int srcFactor, int dstFactor)
    {
        BlendState bs = blendStates.get(2);
        bs.srcFactor = srcFactor;
        bs.dstFactor = dstFactor;
    }
}
