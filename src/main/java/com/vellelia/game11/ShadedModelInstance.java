/*
 * Holds one mesh instance's assets, transform, bounds and material settings, and feeds them to a
 * shader. loadAssets fetches the mesh, textures and shader from Assets.assetManager by path and
 * builds the model matrix; with bounds requested it also computes the inverse, local and world
 * bounds and a bounding radius. updateLightDirection turns the camera into a model-view matrix,
 * eye position and light direction in model space. These derived values go out either as uniforms
 * through applyLightingUniforms or applyBasicUniforms, or as a 34-float per-instance record
 * through writeInstanceData, whose layout matches the attributes declared in enableInstancing.
 * Optional uniform groups are probed once per loaded shader and remembered in tri-state fields,
 * and dispose releases the assets and nulls the references, leaving the instance unusable.
 */
package com.vellelia.game11;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.nio.FloatBuffer;

/**
 * Fields are package-private and set directly by other code; modelPath, shaderPath and the
 * transform fields are read in loadAssets without a null check, so they must be filled first.
 */
public class ShadedModelInstance {
    /**
     * Scratch objects shared by every instance; loadAssets overwrites tmpVec on each vertex, so no
     * caller may hold on to its value across calls.
     */
    static Vector3 tmpVec = new Vector3();
	static Matrix4 tmpMat = new Matrix4();
    /**
     * Copies of the local box corners, used so BoundingBox.set in loadAssets does not read from
     * the very fields it is writing.
     */
    private static Vector3 boundsMin;
    private static Vector3 boundsMax;
    /**
     * Scratch for the model-space view direction in the unlit branch of applyLightingUniforms.
     */
    static Vector3 tmpViewDir;
    int             solidFlag;
    /** Data **/
    InstancedMesh   model = null;
    Texture         diffuseMap = null, bumpMap = null, skinMap = null;
    ShaderProgram   shader = null;
    Matrix4            modelMatrix = new Matrix4(), localMatrix = new Matrix4(), inverseModelMatrix = new Matrix4();
    BoundingBox     boundsLocal = new BoundingBox() , boundsWorld = new BoundingBox();
    OrientedBoxAxes orientedBox = new OrientedBoxAxes();
    Mesh            secondaryMesh = null;
    boolean         visible = true, dirty = false, lightingEnabled = true, fogEnabled = true;
    /**
     * Tri-state: -1 means the shader has not been checked for u_colorMult, 1 means it has it and
     * it is set on every call, 0 means it is skipped; outlineState and brightnessState use the
     * same encoding.
     */
    int             colorMultState = -1;
    boolean         useColorVec = false, useTextureShift = false;
    int             outlineState = -1;
    float           outlineDotFactor = 0.15f;
    int             brightnessState = -1;
    /**
     * Sent as u_brightness and u_contrast, together with a fixed average luminance of 0.5, only
     * when the shader declares all three uniforms.
     */
    float           brightness = 1.08f, contrast = 1.16f;
    /**
     * loadAssets(true) gathers the squared radius here, then stores its square root.
     */
    float           boundingRadius = 0.0f, radiusOffset = 0.0f;
    float            cameraDistSq = 0.0f, rotationY = 0.0f, rotationX, rotationZ = 0.0f;
    float           colorMultiplier = 1.0f;
    float           textureShiftU = 0, textureShiftV = 0;
    float           textureShiftSpeedU = 0.0f, textureShiftSpeedV = 0.0f;
    /**
     * Its scale multiplies the light direction in updateLightDirection, so it must be non-null
     * before that call.
     */
    SceneModelBase  node = null;
    int             joinedTo = -1;
    Vector3 translation = new Vector3(0,0,0), offset = new Vector3(0,0,0), scale = new Vector3(1, 1, 1);
    boolean scaled = false;
    float alpha = 1.0f;
    // Materials.
    Vector3 ambientColor = new Vector3(1.f, 1.f, 1.f), diffuseColor = new Vector3(1.f, 1.f, 1.f), specularColor = new Vector3(1.f, 1.f, 1.f);
    float specularAlpha = 1.0f;
    Color outlineColor = new Color(0.0f, 0.0f, 0.0f, 0.85f);
    /**
     * 0 picks the main colors, 1 the alternate ones; otherwise bit 16 or bit 32 selects a fixed
     * color, bit 16 winning when both are set, and either bit (mask 48) turns fog off.
     */
    int materialMode = 0;
    Vector3 altAmbientColor = new Vector3(0.f, 0.f, 0.f), altDiffuseColor = new Vector3(0.0f, 0.0f, 0.0f);
    // Asset paths.
    String  modelPath = null, secondaryMeshPath = null, diffusePath = null, bumpPath = null, skinPath = null;
    String  shaderPath = null;
    /**
     * dispose() disposes the objects itself only when this is true; loadAssets sets it false and
     * nothing shown here sets it true.
     */
    boolean loaded = false;
    // Derived data, also for reuse:
    Matrix4            modelViewMatrix = new Matrix4();
    Vector3  lightDirection = new Vector3(), eyePosition = new Vector3();
    // When set, dispose() leaves the assets loaded in the asset manager.
    boolean keepAssets = false;
    static {
		new Matrix4();
		new Matrix4();
        new Plane(new Vector3(), 0.0f);
        new Vector3();
		new Vector3();
        new Vector3();
		new Vector3();
        new Vector3();
		new Vector3();
        new Vector3();
        new Ray( new Vector3(0.0f,0.0f,0.0f), new Vector3(0.0f,-1.0f,0.0f));
        boundsMin = new Vector3();
        boundsMax = new Vector3();
        new Vector3();
        new Vector3();
        new Vector3();
        new Plane();
        new Vector3();
        new Vector3();
        tmpViewDir = new Vector3();
    }
    ShadedModelInstance(){
    }

    /**
     * Assets must already be loaded in the asset manager, as libGDX's AssetManager.get fails for
     * an asset that is not loaded.
     */
    void loadAssets(boolean withBounds) {
        loaded = false;
        // The shader may be another one now, so its optional uniforms are probed again. A
        // blended part's colorMultState of 0 is the config's choice and stays.
        outlineState = brightnessState = -1;
        if(colorMultState == 1 || !dirty)
            colorMultState = -1;
        model = Assets.assetManager.get(modelPath, InstancedMesh.class);
        if(diffusePath != null)
            diffuseMap = Assets.assetManager.get(diffusePath, Texture.class);
        if(bumpPath != null)
            bumpMap = Assets.assetManager.get(bumpPath, Texture.class);
        if(skinPath != null)
            skinMap = Assets.assetManager.get(skinPath, Texture.class);
        shader = Assets.assetManager.get(shaderPath, ShaderProgram.class);
        if(secondaryMeshPath != null)
            secondaryMesh = Assets.assetManager.get(secondaryMeshPath, InstancedMesh.class);
        // libGDX translate, rotate and scale each post-multiply, so a vertex is scaled first, then
        // shifted by offset, rotated about Z, then Y, then X, and finally moved by translation;
        // the angles are in degrees.
        modelMatrix.idt();
        modelMatrix.translate(translation);
        modelMatrix.rotate(1, 0, 0, rotationX);
        modelMatrix.rotate(0, 1, 0, rotationY);
        modelMatrix.rotate(0, 0, 1, rotationZ);
        modelMatrix.translate(offset);
        modelMatrix.scale(scale.x, scale.y, scale.z);
        // Exact comparison, so a scale of 0.9999f on any axis already counts as scaled.
        scaled = scale.x != 1.0f || scale.y != 1.0f || scale.z != 1.0f;
        if(withBounds) {
            // Only refreshed here, so loadAssets(false) leaves the previous inverse in place; a
            // scale component of 0 makes the matrix singular, and libGDX inv() throws on that.
            inverseModelMatrix.set(modelMatrix).inv();
            // Note that these calculations take into account a transformation to the instance's relative coordinate system, not to world space.
            model.calculateBoundingBox(boundsLocal);
            // Only scale and offset are applied to the corners, not rotation or translation: mesh
            // min (-1,-1,-1) with scale (2,1,1) and offset (0,1,0) becomes (-2,0,-1).
            boundsLocal.min.scl(scale).add(offset);
            boundsLocal.max.scl(scale).add(offset);
            // BoundingBox.set takes the per-axis minimum and maximum of both corners, so a
            // negative scale, which swaps min and max on that axis, is put back in order.
            boundsMin.set(boundsLocal.min);
            boundsMax.set(boundsLocal.max);
            boundsLocal.set(boundsMin, boundsMax);
            orientedBox.updateFromBox(boundsLocal, null, modelMatrix);
            int numVertices = model.getNumVertices();
            // Thrown only after boundsLocal and orientedBox have already been updated.
            if(numVertices == 0) {
                throw new GdxRuntimeException("No vertices defined");
            }
            // inf() empties the world box so that ext() below grows it from this mesh's vertices
            // alone.
            boundsWorld.inf();
            FloatBuffer verticesBuffer = model.getVerticesBuffer();
            // Attribute offset and vertex size are in bytes, and dividing by 4 turns them into
            // float indexes: a position at byte 0 in a 32-byte vertex gives posOffset 0 and stride
            // 8, so vertex n sits at floats 8n to 8n+2.
            int posOffset = model.getVertexAttribute(VertexAttributes.Usage.Position).offset / 4;
            int stride = model.getVertexSize() / 4;
            RandomSource.RunningAverage xAvg = new RandomSource.RunningAverage(), yAvg = new RandomSource.RunningAverage(), zAvg = new RandomSource.RunningAverage();
            // Holds squared lengths during the loop so no square root is taken per vertex; the
            // root is taken once after it.
            boundingRadius = 0.0f;
            for(int idx = 0; idx < numVertices; ++idx) {
                // The radius uses the scaled position around the mesh origin, ignoring offset,
                // rotation and translation: (1,2,2) with scale 2 gives (2,4,4), squared length 36,
                // so a radius of 6.
                tmpVec.set(verticesBuffer.get(posOffset), verticesBuffer.get(posOffset + 1), verticesBuffer.get(posOffset + 2));
                tmpVec.scl(scale);
                float curLenSq = tmpVec.len2();
                if(boundingRadius < curLenSq) {
                    boundingRadius = curLenSq;
                }
                // And the world bounds.
                tmpVec.set(verticesBuffer.get(posOffset), verticesBuffer.get(posOffset + 1), verticesBuffer.get(posOffset + 2));

				tmpVec.mul(modelMatrix);
                boundsWorld.ext(tmpVec);
                // Get an estimate of center and radius offset from center.
                xAvg.addSample(tmpVec.x); yAvg.addSample(tmpVec.y); zAvg.addSample(tmpVec.z);

                // And next.
                posOffset += stride;
            }
            // radiusOffset ends up as the radius minus the distance from the world origin to that
            // mean: radius 6 and a mean at (3,4,0) give 6 - 5 = 1, and it goes negative when the
            // mean lies farther out than the radius.
            tmpVec.set(xAvg.getMean(), yAvg.getMean(), zAvg.getMean());
            radiusOffset = tmpVec.len();
            boundingRadius = (float) Math.sqrt(boundingRadius);
            radiusOffset = boundingRadius - radiusOffset;
        }
    }

    // Sets the shader uniforms and binds the textures; optionally renders the mesh.
    void applyLightingUniforms(Camera camera, boolean useModelViewMatrix, boolean applyMaterials, boolean drawMesh) {
        // Without u_mvMatrix the shader details go into App.pendingArgs and setup carries
        // on; u_pMatrix is still set.
        if(shader.hasUniform("u_mvMatrix")) {
            // Use the precomputed model-view matrix or the camera's view matrix.
            if (useModelViewMatrix) {
                shader.setUniformMatrix("u_mvMatrix", modelViewMatrix);
            } else {
                shader.setUniformMatrix("u_mvMatrix", camera.view);
            }
        } else {
            // Six diagnostic values: the missing uniform's name, the shader path, its compile log
            // and status, the model path and the instancing flag; a new array replaces any earlier
            // one on every such call.
            App.pendingArgs = new Object[6];
            App.pendingArgs[0] = "u_mvMatrix";
            App.pendingArgs[1] = shaderPath;
            App.pendingArgs[2] = shader.getLog();
            App.pendingArgs[3] = shader.isCompiled();
            App.pendingArgs[4] = modelPath;
            App.pendingArgs[5] = model.instancingEnabled;
        }
        // Set without a hasUniform check, so the shader is expected to declare u_pMatrix.
        shader.setUniformMatrix("u_pMatrix", camera.projection);
        if(lightingEnabled) {
            if (shader.hasUniform("u_vecToLightModelNorm")){
                shader.setUniformf("u_vecToLightModelNorm", lightDirection.x, lightDirection.y, lightDirection.z);
            }
            if(shader.hasUniform("u_vecEyePosModel")) {
                shader.setUniformf("u_vecEyePosModel", eyePosition.x, eyePosition.y, eyePosition.z);
            }
            if(applyMaterials) {
                // Modes 0 and 1 are matched exactly and the bits only after them: mode 17 is not
                // 1, so it takes the bit-16 fixed color, while a mode such as 2 sets no material
                // color and the program keeps its earlier values.
                if(materialMode == 0) {
                    if(shader.hasUniform("u_materialAmbient")) {
                        shader.setUniformf("u_materialAmbient", ambientColor.x, ambientColor.y, ambientColor.z, alpha);
                    }
                    if(shader.hasUniform("u_materialDiffuse")) {
                        shader.setUniformf("u_materialDiffuse", diffuseColor.x, diffuseColor.y, diffuseColor.z, alpha);
                    }
                } else if(materialMode == 1) {
                    if(shader.hasUniform("u_materialAmbient")) {
                        shader.setUniformf("u_materialAmbient", altAmbientColor.x, altAmbientColor.y, altAmbientColor.z, alpha);
                    }
                    if(shader.hasUniform("u_materialDiffuse")) {
                        shader.setUniformf("u_materialDiffuse", altDiffuseColor.x, altDiffuseColor.y, altDiffuseColor.z, alpha);
                    }
                } else if((materialMode & 16) != 0) {
                    if (shader.hasUniform("u_materialAmbient")) {
                        shader.setUniformf("u_materialAmbient", 1.0f, 0.1f, 0.1f, alpha);
                    }
                    if (shader.hasUniform("u_materialDiffuse")) {
                        shader.setUniformf("u_materialDiffuse", 1.0f, 0.1f, 0.1f, alpha);
                    }
                } else if((materialMode & 32) != 0) {
                    if (shader.hasUniform("u_materialAmbient")) {
                        shader.setUniformf("u_materialAmbient", 0.0f, 0.3f, 1.0f, alpha);
                    }
                    if (shader.hasUniform("u_materialDiffuse")) {
                        shader.setUniformf("u_materialDiffuse", 0.0f, 0.3f, 1.0f, alpha);
                    }
                }

            }
            // Specular is sent whenever lighting is on, whether or not applyMaterials is set.
            if(shader.hasUniform("u_materialSpecular")) {
                shader.setUniformf("u_materialSpecular", specularColor.x, specularColor.y, specularColor.z, specularAlpha);
            }
        } else {
            // Calculate vector to view in model coordinates for lighting.
            if(shader.hasUniform("u_vecToViewNormModel")) {
                // The camera position is taken into model space and normalized, giving the
                // direction from the model origin to the camera; a camera at the origin yields a
                // zero vector, which libGDX nor() leaves at zero.
                tmpViewDir.set(camera.position.x, camera.position.y, camera.position.z);
                tmpViewDir.mul(inverseModelMatrix);
                tmpViewDir.nor();
                shader.setUniformf("u_vecToViewNormModel", tmpViewDir.x, tmpViewDir.y, tmpViewDir.z);
            }
            // Without lighting only the ambient color is sent, and regardless of applyMaterials.
            if (materialMode == 0) {
                if (shader.hasUniform("u_materialAmbient")) {
                    shader.setUniformf("u_materialAmbient", ambientColor.x, ambientColor.y, ambientColor.z, alpha);
                }
            } else if (materialMode == 1) {
                if (shader.hasUniform("u_materialAmbient")) {
                    shader.setUniformf("u_materialAmbient", altAmbientColor.x, altAmbientColor.y, altAmbientColor.z, alpha);
                }
            } else if ((materialMode & 16) != 0) {
                if (shader.hasUniform("u_materialAmbient")) {
                    shader.setUniformf("u_materialAmbient", 1.0f, 0.1f, 0.1f, alpha);
                }
            } else if ((materialMode & 32) != 0) {
                if (shader.hasUniform("u_materialAmbient")) {
                    shader.setUniformf("u_materialAmbient", 0.0f, 0.3f, 1.0f, alpha);
                }
            }
        }
        // Fog start and end are scaled by 0.001, so 500 becomes 0.5; the fourth component is 1
        // when a skin texture is loaded and keeps that meaning even when fog is off.
        if(fogEnabled && (materialMode & 48) == 0) {
            if(shader.hasUniform("u_fogColor")) {
                shader.setUniformf("u_fogColor", FogSettings.m_fogColor.x, FogSettings.m_fogColor.y, FogSettings.m_fogColor.z, 1.0f);
            }
            if(shader.hasUniform("u_fogParams")) {
                shader.setUniformf("u_fogParams", FogSettings.m_fogFactor, 0.001f * FogSettings.m_fog_start, 0.001f * FogSettings.m_fog_end, skinMap == null ? 0 : 1);
            }
        } else {
            if (shader.hasUniform("u_fogParams")) {
                shader.setUniformf("u_fogParams", 0, 0, 0, skinMap == null ? 0 : 1);
            }
        }
        // hasUniform runs only on the first call after loadAssets; after that, state 1 sets the
        // uniform directly and state 0 skips it.
        if(colorMultState == 1) {
            shader.setUniformf("u_colorMult", colorMultiplier);
        } else if(colorMultState == -1) {
            // Not yet determined.
            if(shader.hasUniform("u_colorMult")) {
                shader.setUniformf("u_colorMult", colorMultiplier);
                colorMultState = 1;
            } else {
                colorMultState = 0;
            }
        }
        // u_colorVec is set without a hasUniform check, and modes other than 0 and 1 send nothing
        // here.
        if(useColorVec) {
            if(materialMode == 0) {
                shader.setUniformf("u_colorVec", ambientColor.x, ambientColor.y, ambientColor.z, alpha);
            } else if(materialMode == 1) {
                shader.setUniformf("u_colorVec", altAmbientColor.x, altAmbientColor.y, altAmbientColor.z, alpha);
            }
		}
		if(useTextureShift) {
            if(shader.hasUniform("u_vecTextureShift")) {
                shader.setUniformf("u_vecTextureShift", textureShiftU, textureShiftV);
            } else {
                // Once cleared, the flag stays off for this instance; loadAssets does not set it
                // back.
                useTextureShift = false;
            }
        }
		if(outlineState == 1) {
		    shader.setUniformf("u_outlineColor", outlineColor.r, outlineColor.g, outlineColor.b, outlineColor.a);
		    shader.setUniformf("u_outlineDotFactor", outlineDotFactor);
        } else if(outlineState == -1) {
		    // Both outline uniforms must exist; a shader with only one of them is treated as
		    // having neither and gets state 0.
		    if(shader.hasUniform("u_outlineColor") && shader.hasUniform("u_outlineDotFactor")) {
                shader.setUniformf("u_outlineColor", outlineColor.r, outlineColor.g, outlineColor.b, outlineColor.a);
                shader.setUniformf("u_outlineDotFactor", outlineDotFactor);
                outlineState = 1;
            } else {
		        outlineState = 0;
            }
        }
		if(brightnessState == 1) {
            shader.setUniformf("u_averageLuminance", 0.5f, 0.5f, 0.5f, 1.0f);
            shader.setUniformf("u_brightness", brightness);
            shader.setUniformf("u_contrast", contrast);
        } else if(brightnessState == -1) {
			if(shader.hasUniform("u_averageLuminance") &&
                shader.hasUniform("u_brightness") &&
                shader.hasUniform("u_contrast")) {
                shader.setUniformf("u_averageLuminance", 0.5f, 0.5f, 0.5f, 1.0f);
                shader.setUniformf("u_brightness", brightness);
                shader.setUniformf("u_contrast", contrast);
                brightnessState = 1;
            } else {
                brightnessState = 0;
            }
        }
        // The bump map goes to unit 1 and the skin map to the next unit: with both, bump is 1 and
        // skin 2; with only a skin map, skin is 1; diffuseMap is not bound here.
        int textureUnit = GL20.GL_TEXTURE0;
		if(bumpMap != null) {
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
            ++textureUnit;
            bumpMap.bind();
            if (shader.hasUniform("u_bumpMap")) {
                shader.setUniformi("u_bumpMap", 1);
            }
        }
		if(skinMap != null) {
            // textureUnit holds the GL enum, so subtracting GL_TEXTURE0 gives the unit index the
            // sampler uniform expects.
            Gdx.gl.glActiveTexture(++textureUnit);
            skinMap.bind();
            if (shader.hasUniform("u_skin")) {
                shader.setUniformi("u_skin", textureUnit - GL20.GL_TEXTURE0);
            }
        }
        // Switching back to unit 0 makes later texture binds by other code land on unit 0 instead
        // of the skin or bump unit.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        if(drawMesh) {
            // With drawMesh false only the state is set, and the caller does the drawing.
            model.render(shader, GL20.GL_TRIANGLES);
        }
    }

    // Updates the model-view matrix, the eye position and the light direction in model space.
    void updateLightDirection(Camera camera) {
        // camera.view must already be up to date, as the model-view matrix is view times model.
        modelViewMatrix.set(camera.view).mul(modelMatrix);
        eyePosition.set(camera.position);
        // Uses inverseModelMatrix, which only loadAssets(true) computes.
        eyePosition.mul(inverseModelMatrix);
        // The light is first scaled per axis by node scale times own scale: light (0,-1,0) with a
        // combined y scale of 2 gives (0,-2,0); the final normalize means only the ratios between
        // axes matter.
        float sclX = node.scale.x * scale.x, sclY = node.scale.y * scale.y, sclZ = node.scale.z * scale.z;
        lightDirection.set(FogSettings.m_lightDirection.x * sclX, FogSettings.m_lightDirection.y * sclY, FogSettings.m_lightDirection.z * sclZ);
        float targetX = lightDirection.x, targetY = lightDirection.y, targetZ = lightDirection.z;
        // I need a normal, not a point, so I add a 0 instead of a 1 to offset.

        float tX = targetX * inverseModelMatrix.val[Matrix4.M00] +
                targetY * inverseModelMatrix.val[Matrix4.M01]
                + targetZ * inverseModelMatrix.val[Matrix4.M02] + 0.0f;
        float tY = targetX * inverseModelMatrix.val[Matrix4.M10] +
                targetY * inverseModelMatrix.val[Matrix4.M11]
                + targetZ * inverseModelMatrix.val[Matrix4.M12] + 0.0f;
        // tX and tY are held aside because this formula still needs the old targetX and targetY;
        // targetZ can be overwritten directly as the last one computed.
        targetZ = targetX * inverseModelMatrix.val[Matrix4.M20] +
                targetY * inverseModelMatrix.val[Matrix4.M21]
                + targetZ * inverseModelMatrix.val[Matrix4.M22] + 0.0f;
        targetX = tX; targetY = tY;
        lightDirection.set(targetX, targetY, targetZ);
        // Normalizing removes the length changes brought in by the scale and the inverse.
        lightDirection.nor();
    }

    /**
     * After this call the matrices, bounds and color vectors are null, so no other method of this
     * instance may be called again.
     */
    public void dispose() {
        if(loaded) {
            if(model != null) {
                model.dispose();
                model = null;
            }
            if(diffuseMap != null) {
                diffuseMap.dispose();
                diffuseMap = null;
            }
            if(bumpMap != null) {
                bumpMap.dispose();
                bumpMap = null;
            }
            if(shader != null) {
                shader.dispose();
                shader = null;
            }
            if(secondaryMesh != null) {
                secondaryMesh.dispose();
                secondaryMesh = null;
            }
        } else {
            model = null;
            diffuseMap = null;
            bumpMap = null;
            shader = null;
            secondaryMesh = null;
        }
        // Invalidate the data references.
        modelMatrix = null;
        inverseModelMatrix = null;
        boundsLocal = null;
        boundsWorld = null;
        orientedBox = null;
        node = null;
        translation = null;
        offset = null;
        scale = null;
        ambientColor = null;
        diffuseColor = null;
        specularColor = null;
        // Unless keepAssets is set, each path still loaded is unloaded; the isLoaded check skips
        // paths that were never loaded or are already gone, and libGDX unload lowers a reference
        // count shared with other users of the same asset.
        if(!keepAssets) {
            if(modelPath != null && Assets.assetManager.isLoaded(modelPath)) {
                Assets.assetManager.unload(modelPath);
            }
            if(secondaryMeshPath != null && Assets.assetManager.isLoaded(secondaryMeshPath)) {
                Assets.assetManager.unload(secondaryMeshPath);
            }
            if(diffusePath != null && Assets.assetManager.isLoaded(diffusePath)) {
                Assets.assetManager.unload(diffusePath);
            }
            if(bumpPath != null && Assets.assetManager.isLoaded(bumpPath)) {
                Assets.assetManager.unload(bumpPath);
            }
            if(skinPath != null && Assets.assetManager.isLoaded(skinPath)) {
                Assets.assetManager.unload(skinPath);
            }
            if(shaderPath != null && Assets.assetManager.isLoaded(shaderPath)) {
                Assets.assetManager.unload(shaderPath);
            }
        }
        // Clearing the paths makes a second dispose skip the unload step.
        modelPath = null; secondaryMeshPath = null; diffusePath = null; bumpPath = null; skinPath = null;
        shaderPath = null;
    }

    /**
     * Reduced variant with no view matrix, lighting or materials that always draws the mesh. It
     * calls Gdx.gl30 unconditionally, so gl30 must be non-null.
     */
    void applyBasicUniforms(Camera camera) {
        // The shader must be bound; the probe-state fields are shared with applyLightingUniforms,
        // so a probe done by either method counts for both.
        shader.setUniformMatrix("u_pMatrix", camera.projection);
        if(fogEnabled && (materialMode & 48) == 0) {
            if(shader.hasUniform("u_fogParams")) {
                shader.setUniformf("u_fogParams", FogSettings.m_fogFactor, 0.001f * FogSettings.m_fog_start, 0.001f * FogSettings.m_fog_end, skinMap == null ? 0 : 1);
            }
            // Unlike applyLightingUniforms, the fog color is sent only when FogSettings.m_fogFactor is
            // non-zero.
            if(FogSettings.m_fogFactor != 0 && shader.hasUniform("u_fogColor")) {
                shader.setUniformf("u_fogColor", FogSettings.m_fogColor.x, FogSettings.m_fogColor.y, FogSettings.m_fogColor.z, 1.0f);
            }
        } else {
            if (shader.hasUniform("u_fogParams")) {
                shader.setUniformf("u_fogParams", 0, 0, 0, skinMap == null ? 0 : 1);
            }
        }
        if(colorMultState == 1) {
            shader.setUniformf("u_colorMult", colorMultiplier);
        } else if(colorMultState == -1) {
            if(shader.hasUniform("u_colorMult")) {
                shader.setUniformf("u_colorMult", colorMultiplier);
                colorMultState = 1;
            } else {
                colorMultState = 0;
            }
        }
        if(useColorVec) {
            if(materialMode == 0) {
                shader.setUniformf("u_colorVec", ambientColor.x, ambientColor.y, ambientColor.z, alpha);
            } else if(materialMode == 1) {
                shader.setUniformf("u_colorVec", altAmbientColor.x, altAmbientColor.y, altAmbientColor.z, alpha);
            }
        }
        if(useTextureShift) {
            if(shader.hasUniform("u_vecTextureShift")) {
                shader.setUniformf("u_vecTextureShift", textureShiftU, textureShiftV);
            } else {
                useTextureShift = false;
            }
        }
        if(outlineState == 1) {
            shader.setUniformf("u_outlineColor", outlineColor.r, outlineColor.g, outlineColor.b, outlineColor.a);
            shader.setUniformf("u_outlineDotFactor", outlineDotFactor);
        } else if(outlineState == -1) {
            if(shader.hasUniform("u_outlineColor") && shader.hasUniform("u_outlineDotFactor")) {
                shader.setUniformf("u_outlineColor", outlineColor.r, outlineColor.g, outlineColor.b, outlineColor.a);
                shader.setUniformf("u_outlineDotFactor", outlineDotFactor);
                outlineState = 1;
            } else {
                outlineState = 0;
            }
        }
        if(brightnessState == 1) {
            shader.setUniformf("u_averageLuminance", 0.5f, 0.5f, 0.5f, 1.0f);
            shader.setUniformf("u_brightness", brightness);
            shader.setUniformf("u_contrast", contrast);
        } else if(brightnessState == -1) {
            if(shader.hasUniform("u_averageLuminance") &&
                shader.hasUniform("u_brightness") &&
                shader.hasUniform("u_contrast")) {
                shader.setUniformf("u_averageLuminance", 0.5f, 0.5f, 0.5f, 1.0f);
                shader.setUniformf("u_brightness", brightness);
                shader.setUniformf("u_contrast", contrast);
                brightnessState = 1;
            } else {
                brightnessState = 0;
            }
        }
        // Same unit layout as applyLightingUniforms: bump on unit 1, skin on the next one, and
        // unit 0 active again at the end.
        int textureUnit = GL20.GL_TEXTURE0;
        if(bumpMap != null) {
            Gdx.gl30.glActiveTexture(GL20.GL_TEXTURE1);
            ++textureUnit;
            bumpMap.bind();
            if (shader.hasUniform("u_bumpMap")) {
                shader.setUniformi("u_bumpMap", 1);
            }
        }
        if(skinMap != null) {
            Gdx.gl30.glActiveTexture(++textureUnit);
            skinMap.bind();
            if (shader.hasUniform("u_skin")) {
                shader.setUniformi("u_skin", textureUnit - GL20.GL_TEXTURE0);
            }
        }
        Gdx.gl30.glActiveTexture(GL20.GL_TEXTURE0);
        model.render(shader, GL20.GL_TRIANGLES);
    }

    // Sets up the per-instance vertex attributes when Gdx.gl30 is available.
	void enableInstancing() {
        // Runs at most once per mesh, and only when gl30 is available.
        if(Gdx.gl30 != null && !model.instancingEnabled) {
            // Eleven attributes: four 4-float columns of the model-view matrix, two 3-float
            // vectors and three 4-float colors, 34 floats in all, in exactly the order
            // writeInstanceData appends them, so a change to one must be made in the other.
            model.enableInstancedRendering(true, 450,
                new VertexAttribute(VertexAttributes.Usage.Position, 4, "i_mvMatrix0"),
                new VertexAttribute(VertexAttributes.Usage.Position, 4, "i_mvMatrix1"),
                new VertexAttribute(VertexAttributes.Usage.Position, 4, "i_mvMatrix2"),
                new VertexAttribute(VertexAttributes.Usage.Position, 4, "i_mvMatrix3"),
                new VertexAttribute(VertexAttributes.Usage.Position, 3, "i_vecToLightModelNorm"),
                new VertexAttribute(VertexAttributes.Usage.Position, 3, "i_vecEyePosModel"),

                new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "i_materialAmbient"),
                new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "i_materialDiffuse"),
                new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "i_materialSpecular")
            );
        }
    }

	/**
	 * Appends this instance's floats and returns size plus the number written. Colors are
	 * multiplied by FogSettings.m_ambientLight; the alpha values are not.
	 */
	int writeInstanceData(FloatArray data, int size) {
        // Model-view matrix, light direction and eye position: 22 floats.
        data.addAll(modelViewMatrix.val, 0, 16);
        data.add(lightDirection.x, lightDirection.y, lightDirection.z);
        data.add(eyePosition.x, eyePosition.y, eyePosition.z);
        size += 16 + 3 + 3;
        // Then the materials, 12 floats. A mode other than 1 without bit 16 or 32 writes the main
        // colors as mode 0 does, so every instance keeps the 34-float layout.
        if(materialMode == 0 || (materialMode != 1 && (materialMode & 48) == 0)) {
            data.add(ambientColor.x * FogSettings.m_ambientLight.x, ambientColor.y * FogSettings.m_ambientLight.y, ambientColor.z * FogSettings.m_ambientLight.z, alpha);
            size += 4;
            data.add(diffuseColor.x * FogSettings.m_ambientLight.x, diffuseColor.y * FogSettings.m_ambientLight.y, diffuseColor.z * FogSettings.m_ambientLight.z, alpha);
            size += 4;
        } else if(materialMode == 1) {
            data.add(altAmbientColor.x * FogSettings.m_ambientLight.x, altAmbientColor.y * FogSettings.m_ambientLight.y, altAmbientColor.z * FogSettings.m_ambientLight.z, alpha);
            size += 4;
            data.add(altDiffuseColor.x * FogSettings.m_ambientLight.x, altDiffuseColor.y * FogSettings.m_ambientLight.y, altDiffuseColor.z * FogSettings.m_ambientLight.z, alpha);
            size += 4;
        } else if((materialMode & 16) != 0) {
            // These fixed colors are not multiplied by FogSettings.m_ambientLight, unlike the main
            // and alternate colors.
            data.add(1.0f, 0.1f, 0.1f, alpha);
            size += 4;
            data.add(1.0f, 0.1f, 0.1f, alpha);
            size += 4;
        } else if((materialMode & 32) != 0) {
            data.add(0.0f, 0.3f, 1.0f, alpha);
            size += 4;
            data.add(0.0f, 0.3f, 1.0f, alpha);
            size += 4;
        }

        // Specular is always written, closing the 34-float record.
        data.add(specularColor.x * FogSettings.m_ambientLight.x, specularColor.y * FogSettings.m_ambientLight.y, specularColor.z * FogSettings.m_ambientLight.z, specularAlpha);
        size += 4;
        // Starting from size 0 one call returns 34, and a second instance then returns 68, so size
        // tracks the running float count across instances.
        return size;
    }

}
