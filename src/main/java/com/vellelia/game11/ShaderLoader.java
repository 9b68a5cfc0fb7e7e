/*
 * Builds a libGDX ShaderProgram from two files, the asset path plus .vert and plus .frag. It
 * prepends #define lines for the shadow-map option and for depth-texture support as reported by
 * the GL driver. Sources that start with a GLSL ES 3.00 version line keep that line first. A
 * failed compile is logged and disposed; one plastic-model shader then tries two alternate files
 * in order before throwing, and any other shader throws at once.
 */
package com.vellelia.game11;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;

import com.badlogic.gdx.Gdx;

public class ShaderLoader extends SynchronousAssetLoader<ShaderProgram, ShaderLoader.ShaderParameters> {
	private ShaderProgram createShaderProgram(String file, ShaderParameters parameter) {
		// The defines are built first so they can be placed after any #version line, which GLSL
		// requires to come before everything else.
		String defines = "";
		if( parameter != null && parameter.useShadowMap ) {
			defines = "#define USE_SHADWOMAP\n";
		}

		// This queries the live GL context, so the load must run where that context is current.
		String extensions = Gdx.gl.glGetString(GL20.GL_EXTENSIONS);
		if(extensions != null && extensions.contains("OES_depth_texture"))
			defines += "#define HAS_DEPTH_TEXTURE_EXTENSION\n";

        String vert = resolve(file + ".vert").readString();
        String frag = resolve(file + ".frag").readString();

        // The original version line becomes a comment and a fresh one goes on top. For example,
        // "#version 300 es\nvoid main" becomes "#version 300 es\r\n#define ...\r\n//#version 300
        // es\nvoid main". Only the vertex source is tested here, but both sources are rewritten.
        if( vert.startsWith("#version 300 es" ) ) {
        	vert = "\r\n//" + vert; // comment out the shader's own #version line
			frag = "\r\n//" + frag; // comment out the shader's own #version line

        	vert = "#version 300 es\r\n" + defines + vert;
        	frag = "#version 300 es\r\n" + defines + frag;
            return new ShaderProgram(vert, frag);
		}

		// Without a version line, the defines simply go at the very top of each source.
		return new ShaderProgram(defines + vert, defines + frag);
    }

	public ShaderLoader(FileHandleResolver resolver) {
		super(resolver);
	}
	
	@Override
	public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file,
			ShaderParameters parameter) {
		return null;
	}
	
	@Override
	public ShaderProgram load(AssetManager assetManager, String fileName,
			FileHandle file, ShaderParameters parameter) {
		// fileName is the path without an extension, because createShaderProgram appends .vert and
		// .frag itself.
		ShaderProgram prog = createShaderProgram(fileName, parameter);

		if( !prog.isCompiled() ) {
			App.logShaderError(fileName, prog.getLog(), prog.getVertexShaderSource(), prog.getFragmentShaderSource());
			// A program that failed is released; its log stays readable.
			prog.dispose();

			// The fallbacks run in order, _1 then _2, and only a failure of _2 throws; a failed _1
			// is logged before _2 is tried.
			if( fileName.equals("shaders/plastic-model-00-v300") ) {
				prog = createShaderProgram("shaders/plastic-model-00-v300_1", parameter);
				if( !prog.isCompiled() ) {
					App.logShaderError("shaders/plastic-model-00-v300_1", prog.getLog(), prog.getVertexShaderSource(), prog.getFragmentShaderSource());
					prog.dispose();
					prog = createShaderProgram("shaders/plastic-model-00-v300_2", parameter);
					if( !prog.isCompiled() ) {
						prog.dispose();
						throw new GdxRuntimeException("Couldn't compile shader[shaders/plastic-model-00-v300_2]: " + prog.getLog());
					}
				}
			}
			else
				throw new GdxRuntimeException("Couldn't compile shader[" + fileName + "]: " + prog.getLog());
		}
		
		return prog;
	}

	/**
	 * useShadowMap defaults to true, so the shadow-map define is added unless a caller clears it;
	 * when no parameters are passed at all, it is left out.
	 */
	public static class ShaderParameters extends AssetLoaderParameters<ShaderProgram> {
		public boolean useShadowMap;
		public ShaderParameters() {
			useShadowMap = true;
		}
	}
}
