/*
 * Builds a scene node from a properties file and animates it each frame. loadConfig reads the file
 * and puts object-wide material defaults into shared static vectors. It then calls loadPart once
 * per Mesh.N entry and once for an optional EnergyShield entry; loadPart queues model, texture and
 * shader loads with the asset manager and reads each part's placement and material. updateBounds
 * then calls loadAssets on each part and merges the parts into a node box and radius. Each frame,
 * animateAndRender copies the current parity slot into the other slot, builds the node and part
 * matrices, and flags visible parts for the decal pass that flushDecals later hands off.
 */
package com.vellelia.game11;

import com.badlogic.gdx.assets.loaders.TextureLoader.TextureParameter;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.Gdx;
import app.graphics.RandomUtils;
import app.graphics.RenderContext;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.MathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Formatter;
import java.util.Properties;

/**
 * A scene node built from a properties file into one or more shaded parts. Position, velocity and
 * angle are held in two slots indexed by FogSettings.parity.
 */
public class SceneModelBase {
    /**
     * Holds a copy of the pos.x, pos.y and pos.z keys in loadPart; it is cleared with setLength(0)
     * after each lookup. Like the other static buffers, it is shared by every instance.
     */
    private static StringBuilder scratch = new StringBuilder();
    private static StringBuilder keyBuffer = new StringBuilder();
    /**
     * Formatter.format appends to keyBuffer, and toString returns everything in it, so each key is
     * built by one format call followed by keyBuffer.setLength(0). Without the reset, the next key
     * would be glued onto the previous one and the lookup would miss.
     */
    private static Formatter keyFormatter = new Formatter(SceneModelBase.keyBuffer);
    /**
     * Object-wide material defaults written by loadConfig and copied into each part and the shield
     * before their own keys are read. updateBounds also reuses ambientColor as a scratch copy of
     * scale; loadConfig overwrites it on both of its branches before reading it.
     */
    private static Vector3 ambientColor = new Vector3();
    private static Vector3 diffuseColor = new Vector3();
    private static Vector3 specularColor = new Vector3();
    int index;
    
    /**
     * Kept in step with state only through setState: true for states 3 to 9.
     */
    boolean active;
    
    /**
     * animateAndRender renders only in state 3 and moves state 2 to 3 at the end of the frame.
     */
    int state;
    
    /**
     * Unit vector starting as +Y.
     */
    Vector3 up;
    Vector3 scale;
    /**
     * Bounding-sphere radius from updateBounds, already multiplied by the mean of scale; radiusSq
     * is its square.
     */
    float radius;
    float radiusSq;
    /**
     * loadConfig reads this: the value 1048576 turns off tangents and gives every part the fog-lit
     * settings, so it must be set before loadConfig runs.
     */
    int flags;
    int skinIndex = -1;
    int customParam = -1;
    /**
     * Two-slot values like positions. advanceAngle writes angles into the inverse slot and
     * animateAndRender copies it back; turns is wrapped by 360 there.
     */
    float[] speeds;
    float[] angles;
    float[] turns;
    float[] rolls;
    boolean dirty;
    /**
     * Two-slot buffers indexed by FogSettings.parity and FogSettings.inverseParity.
     */
    Vector3[] positions;
    /**
     * savePrevious copies the parity slot of velocities into the inverse slot of both velocities
     * and prevVelocities.
     */
    Vector3[] velocities;
    Vector3[] prevVelocities;
    /**
     * Node matrix rebuilt every frame as translate then scale; each part's modelMatrix starts from
     * it.
     */
    Matrix4 transform;
    /**
     * Union of the parts' translated local boxes, unscaled; shape receives the scaled version.
     */
    BoundingBox bounds;
    OrientedBoxAxes shape;
    /**
     * Sized from Mesh.count in loadConfig and null until then. updateBounds, updateParts,
     * renderParts and copyFrom all loop over it.
     */
    ShadedModelInstance[] parts;

    /**
     * Set by renderParts and cleared by flushDecals, so the node is handed to the decal manager at
     * most once per flush.
     */
    boolean decalsPending = false;
    
    boolean enabled;
    
    boolean collidable;
    
    /**
     * Created only when EnergyShield.name is present. It is loaded in updateBounds and disposed
     * with the node, but it is left out of bounds, radius and the per-frame part loops.
     */
    ShadedModelInstance shield;
    
    
    /**
     * Each slot of every two-slot array gets its own Vector3, so writing one slot never changes
     * the other.
     */
    SceneModelBase() {
        this.active = false;
        this.enabled = true;
        this.collidable = true;
        this.parts = null;
        this.shield = null;
        this.positions = new Vector3[2];
        this.velocities = new Vector3[2];
        this.up = new Vector3();
        this.scale = new Vector3();
        this.speeds = new float[2];
        this.angles = new float[2];
        this.turns = new float[2];
        this.rolls = new float[2];
        this.prevVelocities = new Vector3[2];
        this.transform = new Matrix4();
        this.bounds = new BoundingBox();
        this.shape = new OrientedBoxAxes();
        for (int i = 0; i < 2; ++i) {
            this.positions[i] = new Vector3();
            this.velocities[i] = new Vector3(0.0f, 0.0f, 0.0f);
            this.prevVelocities[i] = new Vector3();
        }
        this.angles[0] = 0.0f;
        this.angles[1] = 0.0f;
        this.up.set(0.0f, 1.0f, 0.0f);
        this.up.nor();
        this.scale.set(1.0f, 1.0f, 1.0f);
    }

    /**
     * Reads the cfgName.* keys for one part into part and queues its assets. Returns true when any
     * Material colour, SpecularPower or Outline.Color is present, so the caller knows whether
     * object defaults still apply. name, the shader key and pos.x/y/z are read without a presence
     * check; so are the g and b (and a) companions of any r key, and shift.y/z once shift.x
     * exists. A missing one makes getProperty return null and trim or parseFloat throw. keyBuffer
     * must be empty on entry, and it is left empty on return.
     */
    private boolean loadPart(Properties cfg, String cfgName, ShadedModelInstance part, boolean useTangents) {
        String modelPathString;
        String diffusePathString;
        boolean mipmaps = false;
        String bumpPathString;
        String secondaryMeshPathString;
        String shaderPathString;
        final String nameKey = keyFormatter.format("%s.name", cfgName).toString();
        modelPathString = cfg.getProperty(nameKey).trim();
        keyBuffer.setLength(0);
        final String textureKey = keyFormatter.format("%s.texture", cfgName).toString();
        diffusePathString = null;
        if (cfg.containsKey(textureKey)) {
            diffusePathString = cfg.getProperty(textureKey);
        }
        keyBuffer.setLength(0);
        final String mipmapKey = keyFormatter.format("%s.texture.mipmap", cfgName).toString();
        // Mipmaps default to on when the key is absent; a present key turns them on only when its
        // integer value is nonzero, so "0" turns them off.
        mipmaps = !cfg.containsKey(mipmapKey);
        if (cfg.containsKey(mipmapKey)) {
            mipmaps = (Integer.parseInt(cfg.getProperty(mipmapKey)) != 0);
        }
        keyBuffer.setLength(0);
        final String minFilterKey = keyFormatter.format("%s.texture.minFilter", cfgName).toString();
        // The value is lowercased before matching, so "Nearest" and "NEAREST" both give Nearest;
        // any unrecognised value falls back to Linear.
        TextureFilter minFilter = TextureFilter.Linear;
        if (cfg.containsKey(minFilterKey)) {
            final String value = cfg.getProperty(minFilterKey).toLowerCase();
            minFilter = (value.equals("nearest") ? TextureFilter.Nearest : (value.equals("linear") ? TextureFilter.Linear : (value.equals("mipmap") ? TextureFilter.MipMap : (value.equals("mipmapnearestnearest") ? TextureFilter.MipMapNearestNearest : (value.equals("mipmaplinearnearest") ? TextureFilter.MipMapLinearNearest : (value.equals("mipmapnearestlinear") ? TextureFilter.MipMapNearestLinear : (value.equals("mipmaplinearlinear") ? TextureFilter.MipMapLinearLinear : TextureFilter.Linear)))))));
        }
        keyBuffer.setLength(0);
        final String maxFilterKey = keyFormatter.format("%s.texture.maxFilter", cfgName).toString();
        // This value becomes magFilter in textureParams below.
        TextureFilter maxFilter = TextureFilter.Linear;
        if (cfg.containsKey(maxFilterKey)) {
            final String value = cfg.getProperty(maxFilterKey).toLowerCase();
            maxFilter = (value.equals("nearest") ? TextureFilter.Nearest : (value.equals("linear") ? TextureFilter.Linear : (value.equals("mipmap") ? TextureFilter.MipMap : (value.equals("mipmapnearestnearest") ? TextureFilter.MipMapNearestNearest : (value.equals("mipmaplinearnearest") ? TextureFilter.MipMapLinearNearest : (value.equals("mipmapnearestlinear") ? TextureFilter.MipMapNearestLinear : (value.equals("mipmaplinearlinear") ? TextureFilter.MipMapLinearLinear : TextureFilter.Linear)))))));
        }
        keyBuffer.setLength(0);
        final String wrapUKey = keyFormatter.format("%s.texture.wrapU", cfgName).toString();
        // Any value other than clamptoedge or mirroredrepeat, case ignored, ends as Repeat.
        TextureWrap wrapU = TextureWrap.Repeat;
        if (cfg.containsKey(wrapUKey)) {
            final String value = cfg.getProperty(wrapUKey).toLowerCase();
            wrapU = (value.equals("Repeat") ? TextureWrap.Repeat : (value.equals("clamptoedge") ? TextureWrap.ClampToEdge : (value.equals("mirroredrepeat") ? TextureWrap.MirroredRepeat : TextureWrap.Repeat)));
        }
        keyBuffer.setLength(0);
        final String wrapVKey = keyFormatter.format("%s.texture.wrapV", cfgName).toString();
        TextureWrap wrapV = TextureWrap.Repeat;
        if (cfg.containsKey(wrapVKey)) {
            final String value = cfg.getProperty(wrapVKey).toLowerCase();
            wrapV = (value.equals("Repeat") ? TextureWrap.Repeat : (value.equals("clamptoedge") ? TextureWrap.ClampToEdge : (value.equals("mirroredrepeat") ? TextureWrap.MirroredRepeat : TextureWrap.Repeat)));
        }
        keyBuffer.setLength(0);
        final String normalKey = keyFormatter.format("%s.normal", cfgName).toString();
        bumpPathString = null;
        if (cfg.containsKey(normalKey)) {
            bumpPathString = cfg.getProperty(normalKey);
        }
        keyBuffer.setLength(0);
        final String collisionKey = keyFormatter.format("%s.collision", cfgName).toString();
        secondaryMeshPathString = null;
        if (cfg.containsKey(collisionKey)) {
            secondaryMeshPathString = cfg.getProperty(collisionKey);
        }
        keyBuffer.setLength(0);
        // useNormals, useUV and useColor keep the ModelParameters defaults unless their keys are
        // present.
        final ModelLoader.ModelParameters modelParams = new ModelLoader.ModelParameters();
        modelParams.useTangents = useTangents;
        final String useTangentKey = keyFormatter.format("%s.use_tangent", cfgName).toString();
        if (cfg.containsKey(useTangentKey)) {
            // use_tangent overrides the useTangents argument for this part only.
            modelParams.useTangents = (Integer.parseInt(cfg.getProperty(useTangentKey)) != 0);
        }
        keyBuffer.setLength(0);
        final String useNormalsKey = keyFormatter.format("%s.use_normals", cfgName).toString();
        if (cfg.containsKey(useNormalsKey)) {
            modelParams.useNormals = (Integer.parseInt(cfg.getProperty(useNormalsKey)) != 0);
        }
        keyBuffer.setLength(0);
        final String useUvKey = keyFormatter.format("%s.use_uv", cfgName).toString();
        if (cfg.containsKey(useUvKey)) {
            modelParams.useUV = (Integer.parseInt(cfg.getProperty(useUvKey)) != 0);
        }
        keyBuffer.setLength(0);
        final String useColorKey = keyFormatter.format("%s.use_color", cfgName).toString();
        if (cfg.containsKey(useColorKey)) {
            modelParams.useColor = Integer.parseInt(cfg.getProperty(useColorKey));
        }
        keyBuffer.setLength(0);
        shaderPathString = "";
        // With a GL ES 3 context, shader_300 wins over shader when both exist; without one, only
        // shader is read. The else branch clears keyBuffer first because the shader_300 key is
        // still in it.
        if (Gdx.gl30 != null) {
            final String shader300Key = keyFormatter.format("%s.shader_300", cfgName).toString();
            if (cfg.containsKey(shader300Key)) {
                shaderPathString = cfg.getProperty(shader300Key).trim();
            }
            else {
                keyBuffer.setLength(0);
                final String shaderKey = keyFormatter.format("%s.shader", cfgName).toString();
                shaderPathString = cfg.getProperty(shaderKey).trim();
            }
        }
        else {
            final String shaderKey = keyFormatter.format("%s.shader", cfgName).toString();
            shaderPathString = cfg.getProperty(shaderKey).trim();
        }
        keyBuffer.setLength(0);
        // The diffuse and normal textures share this one parameter set, so they get the same
        // filtering, mipmaps and wrapping.
        final TextureParameter textureParams = new TextureParameter();
        textureParams.genMipMaps = mipmaps;
        textureParams.minFilter = minFilter;
        textureParams.magFilter = maxFilter;
        textureParams.wrapU = wrapU;
        textureParams.wrapV = wrapV;
        // load only queues the asset; the paths stored on part below are what later code uses to
        // fetch the loaded objects.
        Assets.assetManager.load(modelPathString, InstancedMesh.class, modelParams);
        if (secondaryMeshPathString != null) {
            // The collision mesh is always queued without tangents, UVs or colour, whatever the
            // part's own settings are.
            final ModelLoader.ModelParameters collisionParams = new ModelLoader.ModelParameters();
            collisionParams.useTangents = false;
            collisionParams.useUV = false;
            collisionParams.useColor = 0;
            Assets.assetManager.load(secondaryMeshPathString, InstancedMesh.class, collisionParams);
        }
        if (diffusePathString != null) {
            Assets.assetManager.load(diffusePathString, Texture.class, textureParams);
        }
        if (bumpPathString != null) {
            Assets.assetManager.load(bumpPathString, Texture.class, textureParams);
        }
        Assets.assetManager.load(shaderPathString, ShaderProgram.class);
        part.modelPath = modelPathString;
        part.diffusePath = diffusePathString;
        part.bumpPath = bumpPathString;
        part.shaderPath = shaderPathString;
        part.secondaryMeshPath = secondaryMeshPathString;
        // Back-reference used by the part; copyFrom repoints it to the new node.
        part.node = this;
        // scratch keeps the key text while keyBuffer is cleared; both are reset after each of the
        // three lookups.
        scratch.append(keyFormatter.format("%s.pos.x", cfgName).toString());
        final float posX = Float.parseFloat(cfg.getProperty(scratch.toString()));
        keyBuffer.setLength(0);
        scratch.setLength(0);
        scratch.append(keyFormatter.format("%s.pos.y", cfgName).toString());
        final float posY = Float.parseFloat(cfg.getProperty(scratch.toString()));
        keyBuffer.setLength(0);
        scratch.setLength(0);
        scratch.append(keyFormatter.format("%s.pos.z", cfgName).toString());
        final float posZ = Float.parseFloat(cfg.getProperty(scratch.toString()));
        keyBuffer.setLength(0);
        scratch.setLength(0);
        part.translation.set(posX, posY, posZ);
        // angle sets rotationY, pitch sets rotationX and roll sets rotationZ, all in degrees;
        // updateParts converts them to radians.
        final String angleKey = keyFormatter.format("%s.angle", cfgName).toString();
        if (cfg.containsKey(angleKey)) {
            part.rotationY = Float.parseFloat(cfg.getProperty(angleKey));
        }
        keyBuffer.setLength(0);
        final String pitchKey = keyFormatter.format("%s.pitch", cfgName).toString();
        if (cfg.containsKey(pitchKey)) {
            part.rotationX = Float.parseFloat(cfg.getProperty(pitchKey));
        }
        keyBuffer.setLength(0);
        final String rollKey = keyFormatter.format("%s.roll", cfgName).toString();
        if (cfg.containsKey(rollKey)) {
            part.rotationZ = Float.parseFloat(cfg.getProperty(rollKey));
        }
        keyBuffer.setLength(0);
        final String scaleXKey = keyFormatter.format("%s.scale.x", cfgName).toString();
        if (cfg.containsKey(scaleXKey)) {
            part.scale.x = Float.parseFloat(cfg.getProperty(scaleXKey));
        }
        keyBuffer.setLength(0);
        final String scaleYKey = keyFormatter.format("%s.scale.y", cfgName).toString();
        if (cfg.containsKey(scaleYKey)) {
            part.scale.y = Float.parseFloat(cfg.getProperty(scaleYKey));
        }
        keyBuffer.setLength(0);
        final String scaleZKey = keyFormatter.format("%s.scale.z", cfgName).toString();
        if (cfg.containsKey(scaleZKey)) {
            part.scale.z = Float.parseFloat(cfg.getProperty(scaleZKey));
        }
        keyBuffer.setLength(0);
        // A present shift.x requires shift.y and shift.z as well; the three together become
        // part.offset.
        final String shiftXKey = keyFormatter.format("%s.shift.x", cfgName).toString();
        if (cfg.containsKey(shiftXKey)) {
            // keyFormatter.toString() returns the shift.x key still held in keyBuffer, so the key
            // is reused without being formatted again.
            final float x = Float.parseFloat(cfg.getProperty(keyFormatter.toString().trim()));
            keyBuffer.setLength(0);
            final float y = Float.parseFloat(cfg.getProperty(keyFormatter.format("%s.shift.y", cfgName).toString().trim()));
            keyBuffer.setLength(0);
            final float z = Float.parseFloat(cfg.getProperty(keyFormatter.format("%s.shift.z", cfgName).toString().trim()));
            part.offset.set(x, y, z);
        }
        keyBuffer.setLength(0);
        // Speeds are in texture units per second; an absent key gives 0, and updateParts then
        // leaves that axis unshifted.
        final String shiftUKey = keyFormatter.format("%s.shift.texture.U.persec", cfgName).toString();
        if (!cfg.containsKey(shiftUKey)) {
            part.textureShiftSpeedU = 0.0f;
        }
        else {
            part.textureShiftSpeedU = Float.parseFloat(cfg.getProperty(shiftUKey.trim()));
        }
        keyBuffer.setLength(0);
        final String shiftVKey = keyFormatter.format("%s.shift.texture.V.persec", cfgName).toString();
        if (!cfg.containsKey(shiftVKey)) {
            part.textureShiftSpeedV = 0.0f;
        }
        else {
            part.textureShiftSpeedV = Float.parseFloat(cfg.getProperty(shiftVKey.trim()));
        }
        keyBuffer.setLength(0);
        // Becomes true for Ambient, Diffuse, Specular, SpecularPower or Outline.Color;
        // Outline.dotfactor alone leaves it false.
        boolean material = false;
        final String ambientKey = keyFormatter.format("%s.Material.Ambient.r", cfgName).toString();
        if (cfg.containsKey(ambientKey)) {
            material = true;
            part.ambientColor.x = Float.parseFloat(cfg.getProperty(keyFormatter.toString().trim()));
            keyBuffer.setLength(0);
            part.ambientColor.y = Float.parseFloat(cfg.getProperty(keyFormatter.format("%s.Material.Ambient.g", cfgName).toString().trim()));
            keyBuffer.setLength(0);
            part.ambientColor.z = Float.parseFloat(cfg.getProperty(keyFormatter.format("%s.Material.Ambient.b", cfgName).toString().trim()));
            // values above 1 are given in 0..255
            if (part.ambientColor.x > 1.0f || part.ambientColor.y > 1.0f || part.ambientColor.z > 1.0f) {
                part.ambientColor.x /= 255.0f;
                part.ambientColor.y /= 255.0f;
                part.ambientColor.z /= 255.0f;
            }
        }
        keyBuffer.setLength(0);
        final String diffuseKey = keyFormatter.format("%s.Material.Diffuse.r", cfgName).toString();
        if (cfg.containsKey(diffuseKey)) {
            material = true;
            part.diffuseColor.x = Float.parseFloat(cfg.getProperty(keyFormatter.toString().trim()));
            keyBuffer.setLength(0);
            part.diffuseColor.y = Float.parseFloat(cfg.getProperty(keyFormatter.format("%s.Material.Diffuse.g", cfgName).toString().trim()));
            keyBuffer.setLength(0);
            part.diffuseColor.z = Float.parseFloat(cfg.getProperty(keyFormatter.format("%s.Material.Diffuse.b", cfgName).toString().trim()));
            if (part.diffuseColor.x > 1.0f || part.diffuseColor.y > 1.0f || part.diffuseColor.z > 1.0f) {
                part.diffuseColor.x /= 255.0f;
                part.diffuseColor.y /= 255.0f;
                part.diffuseColor.z /= 255.0f;
            }
        }
        keyBuffer.setLength(0);
        final String specularKey = keyFormatter.format("%s.Material.Specular.r", cfgName).toString();
        if (cfg.containsKey(specularKey)) {
            material = true;
            part.specularColor.x = Float.parseFloat(cfg.getProperty(keyFormatter.toString().trim()));
            keyBuffer.setLength(0);
            part.specularColor.y = Float.parseFloat(cfg.getProperty(keyFormatter.format("%s.Material.Specular.g", cfgName).toString().trim()));
            keyBuffer.setLength(0);
            part.specularColor.z = Float.parseFloat(cfg.getProperty(keyFormatter.format("%s.Material.Specular.b", cfgName).toString().trim()));
            keyBuffer.setLength(0);
            if (part.specularColor.x > 1.0f || part.specularColor.y > 1.0f || part.specularColor.z > 1.0f) {
                part.specularColor.x /= 255.0f;
                part.specularColor.y /= 255.0f;
                part.specularColor.z /= 255.0f;
            }
        }
        keyBuffer.setLength(0);
        final String specularPowerKey = keyFormatter.format("%s.Material.SpecularPower", cfgName).toString();
        if (cfg.containsKey(specularPowerKey)) {
            material = true;
            // Stored in specularAlpha, replacing the basePow default that loadConfig set before
            // the call.
            part.specularAlpha = Float.parseFloat(cfg.getProperty(keyFormatter.toString().trim()));
        }
        keyBuffer.setLength(0);
        final String dotFactorKey = keyFormatter.format("%s.Outline.dotfactor", cfgName).toString();
        if (cfg.containsKey(dotFactorKey)) {
            part.outlineDotFactor = Float.parseFloat(cfg.getProperty(keyFormatter.toString().trim()));
        }
        keyBuffer.setLength(0);
        final String outlineColorKey = keyFormatter.format("%s.Outline.Color.r", cfgName).toString();
        if (cfg.containsKey(outlineColorKey)) {
            material = true;
            part.outlineColor.r = Float.parseFloat(cfg.getProperty(keyFormatter.toString().trim()));
            keyBuffer.setLength(0);
            part.outlineColor.g = Float.parseFloat(cfg.getProperty(keyFormatter.format("%s.Outline.Color.g", cfgName).toString().trim()));
            keyBuffer.setLength(0);
            part.outlineColor.b = Float.parseFloat(cfg.getProperty(keyFormatter.format("%s.Outline.Color.b", cfgName).toString().trim()));
            keyBuffer.setLength(0);
            part.outlineColor.a = Float.parseFloat(cfg.getProperty(keyFormatter.format("%s.Outline.Color.a", cfgName).toString().trim()));
            keyBuffer.setLength(0);
            if (part.outlineColor.r > 1.0f || part.outlineColor.g > 1.0f || part.outlineColor.b > 1.0f || part.outlineColor.a > 1.0f) {
                part.outlineColor.r /= 255.0f;
                part.outlineColor.g /= 255.0f;
                part.outlineColor.b /= 255.0f;
                part.outlineColor.a /= 255.0f;
            }
        }
        else {
            // Without Outline.Color keys, the outline is opaque black.
            part.outlineColor.set(0.0f, 0.0f, 0.0f, 1.0f);
        }
        keyBuffer.setLength(0);
        final String blendedKey = keyFormatter.format("%s.Blended", cfgName).toString();
        if (cfg.containsKey(blendedKey)) {
            // Blended=1 makes the part blended: lighting on, fog off, colorMultState 0 and no
            // texture shift; Blended=0 sets dirty to false.
            part.dirty = (Integer.parseInt(cfg.getProperty(keyFormatter.toString().trim())) != 0);
            if (part.dirty) {
                part.lightingEnabled = true;
                part.fogEnabled = false;
                part.colorMultState = 0;
                part.useTextureShift = false;
            }
        }
        keyBuffer.setLength(0);
        final String alphaKey = keyFormatter.format("%s.Alpha", cfgName).toString();
        if (cfg.containsKey(alphaKey)) {
            part.alpha = Float.parseFloat(cfg.getProperty(keyFormatter.toString().trim()));
            // Alpha below 1 forces the same blended settings unless Blended already set them.
            // Example: Blended=0 with Alpha=0.5 still ends with dirty true.
            if (part.alpha < 1.0f && !part.dirty) {
                part.dirty = true;
                part.lightingEnabled = true;
                part.fogEnabled = false;
                part.colorMultState = 0;
                part.useTextureShift = false;
            }
        }
        keyBuffer.setLength(0);
        final String joinedToKey = keyFormatter.format("%s.joined_to", cfgName).toString();
        if (cfg.containsKey(joinedToKey)) {
            // Index of the parent part whose localMatrix updateParts multiplies in; -1 marks a
            // part with no parent.
            part.joinedTo = Integer.parseInt(cfg.getProperty(keyFormatter.toString().trim()));
        }
        else {
            part.joinedTo = -1;
        }
        keyBuffer.setLength(0);
        return material;
    }

    /**
     * Needs parts from loadConfig. Each part (and the shield) is asked to loadAssets, which fills
     * boundsLocal and boundingRadius read below.
     */
    public void updateBounds() {
        this.radius = 0.0f;
        if (shield != null) {
            shield.loadAssets(true);
        }
        final BoundingBox compositeBounds = new BoundingBox();
        // clr sets both corners to zero, so the merged box always contains the node origin, even
        // when every part sits away from it.
        this.bounds.clr();
        for (int i = 0; i < this.parts.length; ++i) {
            this.parts[i].loadAssets(true);
            // Each local box is shifted by translation only; offset and the part rotations are not
            // applied here.
            compositeBounds.set(this.parts[i].boundsLocal);
            compositeBounds.max.add(this.parts[i].translation);
            compositeBounds.min.add(this.parts[i].translation);
            this.bounds.ext(compositeBounds);
            // The per-part estimate is boundingRadius plus the lengths of offset and
            // translation, and the largest over all parts is kept.
            final float radiusEstimate = this.parts[i].boundingRadius + this.parts[i].offset.len() + this.parts[i].translation.len();
            if (this.radius < radiusEstimate) {
                this.radius = radiusEstimate;
            }
        }
        // Example: a largest estimate of 5 and scale (1, 2, 3) give 5 × 2 = 10, and radiusSq is
        // 100.
        this.radius *= (this.scale.x + this.scale.y + this.scale.z) / 3.0f;
        // The static ambientColor serves as a scratch copy of scale here; scl(1.0f) leaves it
        // unchanged.
        ambientColor.set(this.scale).scl(1.0f);
        this.radiusSq = this.radius * this.radius;
        compositeBounds.set(this.bounds);
        compositeBounds.min.scl(ambientColor);
        compositeBounds.max.scl(ambientColor);
        // set(min, max) takes the per-axis minimum and maximum and recomputes centre and size,
        // which keeps the box ordered even if a scale component is negative.
        compositeBounds.set(compositeBounds.min, compositeBounds.max);
        this.shape.updateFromBox(compositeBounds, null, null);
    }
    
    public boolean flushDecals(final float delta, final RenderContext context) {
        // renderParts sets decalsPending whenever a visible part is drawn. The node is handed to
        // the decal manager once and the flag is cleared. context must be a DecalManager, or the
        // cast throws.
        if (this.decalsPending) {
            ((DecalManager)context).addDecals(this);
            this.decalsPending = false;
        }
        return true;
    }

    /**
     * Parses the file, then builds the shield and the parts. Object material keys, when Ambient.r
     * is present, require all nine colour values plus SpecularPower; otherwise the defaults are
     * white with power 1. flags must already be set. Returns the parsed Properties so the caller
     * can read further keys.
     */
    Properties loadConfig(final String filename) {
        final Properties config = new Properties();
        // If load throws IOException, the stream is closed and the method goes on with whatever
        // keys were read; a later required key such as Mesh.count then fails to parse.
        final InputStream is = Gdx.files.internal(filename).read();
        try {
            config.load(is);
            is.close();
        }
        catch (IOException ex) {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ex2) {}
            }
        }
        float basePow = 1.0f;
        if (config.containsKey("Object.Material.Ambient.r")) {
            ambientColor.x = Float.parseFloat(config.getProperty("Object.Material.Ambient.r").trim());
            ambientColor.y = Float.parseFloat(config.getProperty("Object.Material.Ambient.g").trim());
            ambientColor.z = Float.parseFloat(config.getProperty("Object.Material.Ambient.b").trim());
            diffuseColor.x = Float.parseFloat(config.getProperty("Object.Material.Diffuse.r").trim());
            diffuseColor.y = Float.parseFloat(config.getProperty("Object.Material.Diffuse.g").trim());
            diffuseColor.z = Float.parseFloat(config.getProperty("Object.Material.Diffuse.b").trim());
            specularColor.x = Float.parseFloat(config.getProperty("Object.Material.Specular.r").trim());
            specularColor.y = Float.parseFloat(config.getProperty("Object.Material.Specular.g").trim());
            specularColor.z = Float.parseFloat(config.getProperty("Object.Material.Specular.b").trim());
            // Each colour is scaled independently: any value above 1 means that colour is given in
            // 0 to 255, and all three of its values are divided by 255.
            if (ambientColor.x > 1.0f || ambientColor.y > 1.0f || ambientColor.z > 1.0f) {
                ambientColor.x /= 255.0f;
                ambientColor.y /= 255.0f;
                ambientColor.z /= 255.0f;
            }
            if (diffuseColor.x > 1.0f || diffuseColor.y > 1.0f || diffuseColor.z > 1.0f) {
                diffuseColor.x /= 255.0f;
                diffuseColor.y /= 255.0f;
                diffuseColor.z /= 255.0f;
            }
            if (specularColor.x > 1.0f || specularColor.y > 1.0f || specularColor.z > 1.0f) {
                specularColor.x /= 255.0f;
                specularColor.y /= 255.0f;
                specularColor.z /= 255.0f;
            }
            basePow = Float.parseFloat(config.getProperty("Object.Material.SpecularPower").trim());
        }
        else {
            ambientColor.set(1.0f, 1.0f, 1.0f);
            diffuseColor.set(1.0f, 1.0f, 1.0f);
            specularColor.set(1.0f, 1.0f, 1.0f);
        }
        // The shield is set to blended with lighting, fog and texture shift off, and
        // colorMultState -1, before loadPart runs; Blended or Alpha keys can still change these.
        if (config.containsKey("EnergyShield.name")) {
            shield = new ShadedModelInstance();
            shield.dirty = true;
            shield.lightingEnabled = false;
            shield.fogEnabled = false;
            shield.colorMultState = -1;
            shield.useTextureShift = false;
            // Without its own Material keys the shield takes the object defaults. Its loadPart is
            // always called with useTangents false.
            if (!this.loadPart(config, "EnergyShield", shield, false)) {
                shield.ambientColor.set(ambientColor);
                shield.diffuseColor.set(diffuseColor);
                shield.specularColor.set(specularColor);
                shield.specularAlpha = basePow;
            }
        }
        // customParam.0 is the only custom parameter read; if it is absent, customParam is reset
        // to -1 rather than kept.
        if (config.containsKey("Object.customParam.0")) {
            customParam = Integer.parseInt(config.getProperty("Object.customParam.0").trim());
        }
        else {
            customParam = -1;
        }
        boolean useTangents = true;
        if (flags == 1048576) {
            useTangents = false;
        }
        // Mesh.count is required; the parts are read from Mesh.0 up to Mesh.(count-1), and a count
        // of 0 yields an empty array.
        parts = new ShadedModelInstance[Integer.parseInt(config.getProperty("Mesh.count"))];
        for (int i = 0; i < parts.length; ++i) {
            parts[i] = new ShadedModelInstance();
            // Defaults are copied in before loadPart, so any Material key on the part overrides
            // them, and missing keys leave the object values.
            parts[i].ambientColor.set(ambientColor);
            parts[i].diffuseColor.set(diffuseColor);
            parts[i].specularColor.set(specularColor);
            parts[i].specularAlpha = basePow;
            loadPart(config, "Mesh." + i, parts[i], useTangents);
            if (parts[i].joinedTo >= i) {
            }
            // This runs after loadPart and overrides what Blended or Alpha set there: the part is
            // made unblended and fog-lit with a random colorMultiplier, and its ambient colour is
            // multiplied by FogSettings.m_ambientLight.
            if (flags == 1048576) {
                parts[i].dirty = false;
                parts[i].lightingEnabled = false;
                parts[i].fogEnabled = true;
                parts[i].colorMultState = -1;
                parts[i].useColorVec = true;
                parts[i].useTextureShift = false;
                parts[i].colorMultiplier = RandomUtils.nextScaledFloat(RandomSource.random, 0.35f, 0.61f);
                parts[i].ambientColor.scl(FogSettings.m_ambientLight);
            }
            else {
                // Also runs after loadPart, so it replaces the false that Blended or Alpha wrote
                // into useTextureShift.
                parts[i].useTextureShift = true;
            }
        }
        return config;
    }

    /**
     * Order matters: savePrevious must run first so the inverse slot used for the transform holds
     * the current position. Call advanceAngle before this to have the new angle take effect in the
     * same frame. Always returns true.
     */
    public boolean animateAndRender(final int threadIndex, final float delta, final Camera camera) {
        this.savePrevious(delta);
        // Pulls back the angle that advanceAngle wrote into the inverse slot. Example: parity
        // angle 10 with advanceAngle(5) writes 15 to the inverse slot, and this line makes the
        // current angle 15.
        this.angles[FogSettings.parity] = this.angles[FogSettings.inverseParity];
        // Only one wrap step is applied per call: 370 becomes 10, but 730 becomes 370 and needs
        // another frame.
        if (this.turns[FogSettings.parity] >= 360.0f) {
            this.turns[FogSettings.parity] -= 360.0f;
        }
        else if (this.turns[FogSettings.parity] <= -360.0f) {
            this.turns[FogSettings.parity] += 360.0f;
        }
        this.transform.idt();
        // After savePrevious, positions[inverseParity] equals positions[parity], so the node is
        // placed at its current position.
        this.transform.translate(this.positions[FogSettings.inverseParity]);
        this.transform.scale(this.scale.x, this.scale.y, this.scale.z);
        this.updateParts(delta);
        // Culling uses the bounding sphere and ignores the near and far planes; a node in state 2
        // is not drawn this frame but becomes 3 below and can be drawn from the next call.
        if (App.perspCamera.frustum.sphereInFrustumWithoutNearFar(this.positions[FogSettings.parity], this.radius) && this.state == 3) {
            this.renderParts(camera);
        }
        // This assignment bypasses setState, so active is not updated here.
        if (this.state == 2) {
            this.state = 3;
        }  
        
        return true;
    }

    
    /**
     * Copies the current slot into the other one, position and velocity, and also records the
     * velocity into prevVelocities' other slot.
     */
    public void savePrevious(float delta) { 
        positions[FogSettings.inverseParity].x = positions[FogSettings.parity].x;
        positions[FogSettings.inverseParity].y = positions[FogSettings.parity].y;
        positions[FogSettings.inverseParity].z = positions[FogSettings.parity].z;
        velocities[FogSettings.inverseParity].x = velocities[FogSettings.parity].x;
        velocities[FogSettings.inverseParity].y = velocities[FogSettings.parity].y;
        velocities[FogSettings.inverseParity].z = velocities[FogSettings.parity].z;
        prevVelocities[FogSettings.inverseParity].x = velocities[FogSettings.parity].x;
        prevVelocities[FogSettings.inverseParity].y = velocities[FogSettings.parity].y;
        prevVelocities[FogSettings.inverseParity].z = velocities[FogSettings.parity].z;
    }
    
    /**
     * Parts are processed in index order, and the joinedTo chaining depends on that order. Hidden
     * or null parts keep their matrices from the last frame they were visible.
     */
    public void updateParts(float delta) { 
        int s = this.parts.length;
        for (int i = 0; i < s; ++i) {
            if (this.parts[i] != null && this.parts[i].visible) {         
                // The distance uses translation plus offset unrotated and unscaled. Example: dx=3,
                // dy=4, dz=0 gives cameraDistSq 25.
                final float dx = this.positions[FogSettings.parity].x + this.parts[i].translation.x + this.parts[i].offset.x - App.perspCamera.position.x;
                final float dy = this.positions[FogSettings.parity].y + this.parts[i].translation.y + this.parts[i].offset.y - App.perspCamera.position.y;
                final float dz = this.positions[FogSettings.parity].z + this.parts[i].translation.z + this.parts[i].offset.z - App.perspCamera.position.z;
                // squared distance from the camera
                this.parts[i].cameraDistSq = dz * dz + (dy * dy + dx * dx);
                
                if (this.parts[i].textureShiftSpeedU != 0.0f) {
                    // Example: speed 0.5 with delta 0.1 moves the shift by -0.05 per call. Each
                    // bound is corrected by one step of 1, which keeps a small per-frame change
                    // within -1 to 1.
                    this.parts[i].textureShiftU -= this.parts[i].textureShiftSpeedU * delta;
                    if (this.parts[i].textureShiftU > 1.0f) {
                        this.parts[i].textureShiftU -= 1.0f;
                    }
                    if (this.parts[i].textureShiftU < -1.0f) {
                        this.parts[i].textureShiftU += 1.0f;
                    }
                }
                
                if (this.parts[i].textureShiftSpeedV != 0.0f) {
                    this.parts[i].textureShiftV -= this.parts[i].textureShiftSpeedV * delta;
                    if (this.parts[i].textureShiftV > 1.0f) {
                        this.parts[i].textureShiftV -= 1.0f;
                    }
                    if (this.parts[i].textureShiftV < -1.0f) {
                        this.parts[i].textureShiftV += 1.0f;
                    } 
                } 
                
                // localMatrix resets to identity each call, while modelMatrix is seeded with the
                // node transform and ends as transform × local × offset × scale.
                parts[i].modelMatrix.idt();
                parts[i].localMatrix.idt();
                parts[i].modelMatrix.mul(this.transform);
                // The parent's localMatrix is read as it stands now. It holds this frame's result
                // only when the parent index is lower than i; a higher index gives the value left
                // from the previous call.
                if (parts[i].joinedTo != -1) {
                    parts[i].localMatrix.mul(parts[parts[i].joinedTo].localMatrix);
                }
                
                // The local chain is parent × translate × rotZ × rotY × rotX. Angles come from
                // config in degrees, so 90 becomes about 1.5708 rad.
                parts[i].localMatrix.translate(this.parts[i].translation);
                parts[i].localMatrix.rotateRad(0, 0, 1, this.parts[i].rotationZ * MathUtils.degreesToRadians);
                parts[i].localMatrix.rotateRad(0, 1, 0, this.parts[i].rotationY * MathUtils.degreesToRadians);
                parts[i].localMatrix.rotateRad(1, 0, 0, this.parts[i].rotationX * MathUtils.degreesToRadians);
                
                // The static Matrix4.mul writes the product of modelMatrix and localMatrix back
                // into modelMatrix's own array.
                Matrix4.mul(this.parts[i].modelMatrix.val, this.parts[i].localMatrix.val);
                
                // Offset and scale go only into modelMatrix, after the rotations. The offset is
                // therefore measured in the part's rotated frame, and children never see it
                // because they read localMatrix.
                parts[i].modelMatrix.translate(this.parts[i].offset);
                
                if (this.parts[i].scaled) {
                    this.parts[i].modelMatrix.scale(this.parts[i].scale.x, this.parts[i].scale.y, this.parts[i].scale.z);
                }
                // A singular matrix, for example from a zero scale, makes inv throw; the exception
                // is swallowed and the loop goes on to the next part.
                try {
                    this.parts[i].inverseModelMatrix.set(this.parts[i].modelMatrix);
                    this.parts[i].inverseModelMatrix.inv();
                } catch (Exception ex) {
                    
                }
            } 
        }  
    }
    
    /**
     * Writes only the inverse slot; animateAndRender copies it into the current slot on its next
     * call.
     */
    public void advanceAngle(float delta) { 
        this.angles[FogSettings.inverseParity] = this.angles[FogSettings.parity] + delta;
    }
    
    /**
     * Copies state into fresh part instances that point back to this node. Assets are not queued:
     * only those already loaded in the manager are attached, and they are the same instances any
     * other user of that path gets. state, decalsPending and shield are not copied.
     */
    public void copyFrom(SceneModelBase source) { 
        this.index = source.index;
        this.flags = source.flags;
        this.skinIndex = source.skinIndex;
        this.customParam = source.customParam;
        this.active = source.active;
        this.enabled = source.enabled;
        this.dirty = source.dirty;
        this.collidable = source.collidable;
        
        this.radius = source.radius;
        this.radiusSq = source.radiusSq;
        this.positions[0].set(source.positions[0]);
        this.positions[1].set(source.positions[1]);
        this.velocities[0].set(source.velocities[0]);
        this.velocities[1].set(source.velocities[1]);
        this.up.set(source.up);
        
        this.scale.set(source.scale);
        this.speeds[0] = source.speeds[0];
        this.speeds[1] = source.speeds[1];
        this.angles[0] = source.angles[0];
        this.angles[1] = source.angles[1];
        this.turns[0] = source.turns[0];
        this.turns[1] = source.turns[1];
        this.rolls[0] = source.rolls[0];
        this.rolls[1] = source.rolls[1];
        this.prevVelocities[0].set(source.prevVelocities[0]);
        this.prevVelocities[1].set(source.prevVelocities[1]);
        this.transform.set(source.transform);
        this.bounds.set(source.bounds);
        this.shape.copyFrom(source.shape);
        
        // source.parts must already exist. Every vector, matrix and box is copied with set, so the
        // two nodes share no mutable geometry, only the loaded assets.
        final int partCount = source.parts.length;
        this.parts = new ShadedModelInstance[partCount];
        final ShadedModelInstance[] otherParts = source.parts;
        for (int i = 0; i < partCount; ++i) {
            this.parts[i] = new ShadedModelInstance();
                       
            // Each part shares asset instances with the source's parts.
            this.parts[i].keepAssets = true;
            this.parts[i].modelMatrix.set(otherParts[i].modelMatrix);
            this.parts[i].localMatrix.set(otherParts[i].localMatrix);
            this.parts[i].inverseModelMatrix.set(otherParts[i].inverseModelMatrix);
            this.parts[i].boundsLocal.set(otherParts[i].boundsLocal);
            this.parts[i].boundsWorld.set(otherParts[i].boundsWorld);
            this.parts[i].orientedBox.copyFrom(otherParts[i].orientedBox);
            this.parts[i].visible = otherParts[i].visible;
            
            this.parts[i].dirty = otherParts[i].dirty;
            this.parts[i].lightingEnabled = otherParts[i].lightingEnabled;
            this.parts[i].fogEnabled = otherParts[i].fogEnabled;
            this.parts[i].colorMultState = otherParts[i].colorMultState;
            this.parts[i].useColorVec = otherParts[i].useColorVec;
            this.parts[i].useTextureShift = otherParts[i].useTextureShift;
            this.parts[i].outlineState = otherParts[i].outlineState;
            this.parts[i].outlineDotFactor = otherParts[i].outlineDotFactor;
            
            this.parts[i].boundingRadius = otherParts[i].boundingRadius;
            this.parts[i].radiusOffset = otherParts[i].radiusOffset;
            
            this.parts[i].cameraDistSq = otherParts[i].cameraDistSq;
            this.parts[i].rotationY = otherParts[i].rotationY;
            this.parts[i].rotationX = otherParts[i].rotationX;
            this.parts[i].rotationZ = otherParts[i].rotationZ;
            this.parts[i].colorMultiplier = otherParts[i].colorMultiplier;
            this.parts[i].textureShiftU = otherParts[i].textureShiftU;
            this.parts[i].textureShiftV = otherParts[i].textureShiftV;
            this.parts[i].textureShiftSpeedU = otherParts[i].textureShiftSpeedU;
            this.parts[i].textureShiftSpeedV = otherParts[i].textureShiftSpeedV;
            
            this.parts[i].node = this;
            this.parts[i].joinedTo = otherParts[i].joinedTo;
            this.parts[i].translation.set(otherParts[i].translation);
            this.parts[i].offset.set(source.parts[i].offset);
            this.parts[i].scale.set(source.parts[i].scale);
            this.parts[i].scaled = otherParts[i].scaled;
            this.parts[i].alpha = otherParts[i].alpha;
            this.parts[i].ambientColor.set(otherParts[i].ambientColor);
            this.parts[i].diffuseColor.set(source.parts[i].diffuseColor);
            this.parts[i].specularColor.set(source.parts[i].specularColor);
            this.parts[i].specularAlpha = otherParts[i].specularAlpha;
            this.parts[i].outlineColor.set(otherParts[i].outlineColor);
            this.parts[i].materialMode = otherParts[i].materialMode;
            this.parts[i].altAmbientColor.set(otherParts[i].altAmbientColor);
            this.parts[i].altDiffuseColor.set(source.parts[i].altDiffuseColor);
            this.parts[i].modelPath = otherParts[i].modelPath;
            this.parts[i].secondaryMeshPath = otherParts[i].secondaryMeshPath;
            this.parts[i].diffusePath = otherParts[i].diffusePath;
            this.parts[i].bumpPath = otherParts[i].bumpPath;
            this.parts[i].skinPath = otherParts[i].skinPath;
            this.parts[i].shaderPath = otherParts[i].shaderPath;
            this.parts[i].loaded = otherParts[i].loaded;
            // A path not yet loaded leaves that asset field as the new instance's default;
            // copyFrom does not queue anything.
            if (Assets.assetManager.isLoaded(this.parts[i].modelPath, InstancedMesh.class)) {
                this.parts[i].model = Assets.assetManager.get(this.parts[i].modelPath, InstancedMesh.class);
            }
            if (this.parts[i].diffusePath != null && Assets.assetManager.isLoaded(this.parts[i].diffusePath, Texture.class)) {
                this.parts[i].diffuseMap = Assets.assetManager.get(this.parts[i].diffusePath, Texture.class);
            }
            if (this.parts[i].bumpPath != null && Assets.assetManager.isLoaded(this.parts[i].bumpPath, Texture.class)) {
                this.parts[i].bumpMap = Assets.assetManager.get(this.parts[i].bumpPath, Texture.class);
            }
            if (this.parts[i].skinPath != null && Assets.assetManager.isLoaded(this.parts[i].skinPath, Texture.class)) {
                this.parts[i].skinMap = Assets.assetManager.get(this.parts[i].skinPath, Texture.class);
            }
            if (Assets.assetManager.isLoaded(this.parts[i].shaderPath, ShaderProgram.class)) {
                this.parts[i].shader = Assets.assetManager.get(this.parts[i].shaderPath, ShaderProgram.class);
            }
            if (this.parts[i].secondaryMeshPath != null && Assets.assetManager.isLoaded(this.parts[i].secondaryMeshPath, InstancedMesh.class)) {
                this.parts[i].secondaryMesh = Assets.assetManager.get(this.parts[i].secondaryMeshPath, InstancedMesh.class);
            }
        }
    }
    
    /**
     * Disposes each part and the shield and drops all references; the node cannot be used
     * afterwards, because every method here reads fields that are now null.
     */
    public void dispose() {
        this.positions = null;
        this.velocities = null;
        this.up = null;
        this.speeds = null;
        this.angles = null;
        this.turns = null;
        this.rolls = null;
        this.prevVelocities = null;
        this.transform = null;
        this.bounds = null;
        this.shape = null;
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; ++i) {
                this.parts[i].dispose();
                this.parts[i] = null;
            }
            this.parts = null;
        }
        if (this.shield != null) {
            this.shield.dispose();
            this.shield = null;
        }
    }
    
    /**
     * Returns the live vector in the current slot, not a copy; changing it moves the node.
     */
    public Vector3 getPosition() {
        return this.positions[FogSettings.parity];
    }
    /**
     * Each visible part gets its light direction updated and marks the node for flushDecals.
     */
    protected void renderParts(Camera camera) {
        // Called from animateAndRender only when the node passes the frustum test and state is 3.
        int s = this.parts.length;
        for (int i = 0; i < s; ++i) {
            if (this.parts[i] != null && this.parts[i].visible) {
                this.parts[i].updateLightDirection(camera);
                this.decalsPending = true;
            }
        }
    }

    /**
     * Writes slot 0 whatever FogSettings.parity is.
     */
    public void setPosition(float x, float y, float z) { 
        // After the next swap of parity, savePrevious copies the current slot over slot 1, so a
        // write here shows up in getPosition only while parity is 0.
        positions[0].set(x, y, z);
    }
    
    /**
     * Example: 2 gives inactive, 3 and 9 give active, and 10 gives inactive again.
     */
    public void setState(int stateValue) { 
        state = stateValue;
        
        if (state < 3 || state > 9) {
            active = false; 
        } else {
            active = true; 
        }
    }
    
    public void applyPalette() {
    }
}
