/*
 * Draws each queued item as one unindexed triangle mesh taken from a pool, between begin and end
 * calls that must alternate. end looks up a pooled mesh that fits the item's layout and vertex
 * count, uploads the vertices, sets the model's lighting uniforms and draws triangles, then
 * empties the item. After the loop it returns all meshes handed out to the idle pool, so the next
 * end can reuse them. The provider is cast to MeshPool, so it must be one.
 */
package com.vellelia.game11;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.Iterator;

/** Renders queued batch items as triangles between {@link #begin()} and
 * {@link #end(ShaderProgram, ShadedModelInstance, Camera)}, reusing meshes from a pool. */
public class MeshBatch {
	public interface MeshProvider extends Disposable {
	}
	
	/**
	 * Meshes move from idle to used when handed out and back to idle on flush.
	 */
	static public class MeshPool implements MeshProvider {
		private Array<Mesh> used = new Array<Mesh>();
		private Array<Mesh> idle = new Array<Mesh>();
		
		public Mesh obtain (VertexAttributes attributes, int maxVertices, int maxIndices) {
			for (int i = 0, n = idle.size; i < n; i++) {
				Mesh mesh = idle.get(i);
				// A reused mesh must match on attributes and on both limits exactly, so a
				// 300-vertex request never takes a 600-vertex mesh.
				if (mesh.getVertexAttributes().equals(attributes) && mesh.getMaxVertices() == maxVertices && mesh.getMaxIndices() == maxIndices) {
					idle.removeIndex(i);
					used.add(mesh);
					return mesh;
				}
			}

			// With no match, a new static mesh is created and tracked as used.
			Mesh mesh = new Mesh(true, maxVertices, maxIndices, attributes);
			used.add(mesh);
			return mesh;
		}

		/** Returns all meshes handed out since the last flush to the idle pool. */
		public void flush () {
			idle.addAll(used);
			used.clear();
		}

		@Override
		public void dispose () {
			// Disposes the meshes in both lists and empties them.
			Iterator<Mesh> usedIterator = used.iterator();
			while (usedIterator.hasNext())
				usedIterator.next().dispose();
			used.clear();

			Iterator<Mesh> idleIterator = idle.iterator();
			while (idleIterator.hasNext())
				idleIterator.next().dispose();
			idle.clear();
		}
	}
	
	/**
	 * Holds one draw's vertex layout, vertex limit and vertex floats.
	 */
	static public class BatchItem {
		private VertexAttributes attributes;
		private int maxVertices = 0;
		private int maxIndices = 0;
		private FloatArray vertices = new FloatArray();
		
		public BatchItem () {
		}
		
	}
	
	private MeshProvider provider;

	private boolean began = false;
	
	/**
	 * end leaves each item in this list but clears its data.
	 */
	private Array<BatchItem> items = new Array<BatchItem>();
	
	MeshBatch (MeshProvider provider) {
		this.provider = provider;
	}

	public void begin () {
		if (began) {
			// A second begin before end throws.
			throw new GdxRuntimeException("Call begin() twice");
		}
		began = true;
	}

	public void end (ShaderProgram shader, ShadedModelInstance model, Camera camera) {
		if (!began) {
			throw new GdxRuntimeException("Call begin() prior to calling end()");
		}
		began = false;

		for (int i = 0, n = items.size; i < n; i++) {
			BatchItem item = items.get(i);
			// A max index count of 0 gives a mesh with no indices, so triangles follow vertex
			// order.
			Mesh mesh = ((MeshPool)provider).obtain(item.attributes, item.maxVertices, 0);
			// The count is in floats, not vertices.
			mesh.setVertices(item.vertices.items, 0, item.vertices.size);
			mesh.bind(shader);
			model.applyLightingUniforms(camera, false, false, false);
			mesh.render(shader, GL20.GL_TRIANGLES);
			mesh.unbind(shader);
			// Clearing the item's data lets it be filled again for the next batch.
			item.maxVertices = 0;
			item.attributes = null;
			item.vertices.clear();
		}

		((MeshPool)provider).flush();
	}
}
