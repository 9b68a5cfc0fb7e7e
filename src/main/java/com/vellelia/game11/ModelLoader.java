/*
 * Lets a libGDX AssetManager load InstancedMesh assets synchronously and picks a parser from the
 * file extension. An .obj file goes to the OBJ parser along with the load parameters, and .g3dj or
 * .g3db goes to the JSON parser with a text or binary reader. Any other extension returns null,
 * and the loader declares no dependencies.
 */
package com.vellelia.game11;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.UBJsonReader;

public class ModelLoader extends SynchronousAssetLoader<InstancedMesh, ModelLoader.ModelParameters> {
    public ModelLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, ModelParameters parameter) {
        return null;
    }

    @Override
    public InstancedMesh load(AssetManager am, String fileName, FileHandle file, ModelParameters parameter) {
        // Only the text after the last dot counts, compared without regard to case, so
        // "ship.v2.OBJ" gives "OBJ" and takes the OBJ path, while a name with no dot uses the
        // whole name.
        String[] strArr = fileName.split("\\.");
        String ext = strArr[strArr.length -1];
        if( ext.equalsIgnoreCase("obj") ) {
            return ModelParsers.loadObjModel(file.read(), true, parameter);
        }
        if( ext.equalsIgnoreCase("g3dj") ) {
            return ModelParsers.loadJsonModel(new JsonReader(), file);
        }
        if( ext.equalsIgnoreCase("g3db") ) {
            return ModelParsers.loadJsonModel(new UBJsonReader(), file);
        }
        return null;
    }

    /**
     * Only the OBJ path receives these settings, and the JSON paths ignore them; the parameter may
     * be null when the asset was queued without parameters.
     */
    public static class ModelParameters extends AssetLoaderParameters<InstancedMesh> {
        public boolean useTangents = true;
        public boolean useNormals = true;

        public boolean useUV = true;

        public int useColor = 0;
    }
}
