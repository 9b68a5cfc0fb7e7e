/*
 * Batches textured point sprites into one draw per texture-and-shader pair. startPack selects or
 * creates a PointPack, and addPoint appends points to it. setCamera copies the matrices, whose
 * combined form is sent as u_mpMatrix. end renders every non-empty pack, in list order, as
 * GL_POINTS through one shared Mesh, then empties the packs for the next frame.
 */
package app.graphics;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.math.Matrix4;

public final class PointSpriteBatch implements Disposable {
    private Mesh mesh;

    private final Matrix4 combinedMatrix = new Matrix4();
    private final Matrix4 viewMatrix = new Matrix4();

    /**
     * Vertex capacity of mesh; end recreates the mesh when a pack holds more points than this.
     */
    private int capacity;

    /**
     * Target of addPoint; end does not reset it.
     */
    PointPack currentPack = null;
    /**
     * Draw order; packs that share a texture stay adjacent, because startPack inserts a new
     * shader's pack right after them.
     */
    Array<PointPack> packs = new Array<PointPack>();

    /**
     * Each point is 9 floats: x, y, z, rotation in radians, u, v, point size, region span and
     * packed color, matching the mesh layout.
     */
    private final class PointPack {
        public Texture texture;
        public ShaderProgram shader;

        private int vertexCursor;
        private int capacity;
        public int pointCount;

        public float[] vertices;

        PointPack(int capacity, Texture texture, ShaderProgram shader) {
            this.texture = texture;
            this.shader = shader;
            vertexCursor = 0;
            pointCount = 0;
            // Stores one less than the real room, so growth triggers one point early: with 100,
            // capacity is 99 and the array holds 900 floats.
            this.capacity = capacity - 1;
            vertices = new float[9 * capacity];
        }

        public void addPoint(Vector3 position, Color color, float u, float v,
                             float pointSize, float regionSpan, float angle) {
            // Example: once 99 points are in, capacity becomes 1122 and the array holds 9 * 1123
            // floats, with the old floats copied across.
            if (pointCount >= capacity) {
                capacity += 1023;
                float[] resized = new float[9 * (capacity + 1)];
                System.arraycopy(vertices, 0, resized, 0, Math.min(vertices.length, resized.length));
                vertices = resized;
            }
            vertices[vertexCursor] = position.x;
            vertices[vertexCursor + 1] = position.y;
            vertices[vertexCursor + 2] = position.z;
            // degrees to radians
            vertices[vertexCursor + 3] = angle * MathUtils.degreesToRadians;
            vertices[vertexCursor + 4] = u;
            vertices[vertexCursor + 5] = v;
            vertices[vertexCursor + 6] = pointSize;
            vertices[vertexCursor + 7] = regionSpan;
            vertices[vertexCursor + 8] = color.toFloatBits();
            vertexCursor += 9;
            pointCount++;
        }
    }

    public PointSpriteBatch(Camera camera) {
        createMesh(8192);
        Vector3 temp = new Vector3(0.5f, 0.5f, 1);
        camera.project(temp);
        temp = new Vector3(-0.5f, -0.5f, 1);
        camera.project(temp);
    }

    private void createMesh(int capacity) {
        Array<VertexAttribute> attributes = new Array<VertexAttribute>();
        // Position carries x, y, z and angle, and the texture-coordinate slot carries u, v,
        // point size and region span. ColorPacked takes a single float, giving 9 floats per vertex.
        attributes.add(new VertexAttribute(Usage.Position, 4, "a_position"));
        attributes.add(new VertexAttribute(Usage.TextureCoordinates, 4, "a_texCoord"));
        attributes.add(new VertexAttribute(Usage.ColorPacked, 4, "a_color"));
        VertexAttribute[] array = new VertexAttribute[attributes.size];
        for (int i = 0; i < attributes.size; i++)
            array[i] = attributes.get(i);
        this.capacity = capacity;
        if (this.mesh != null) {
            this.mesh.dispose();
            this.mesh = null;
        }
        // A non-static mesh of capacity vertices with no indices, since points need none; any
        // previous mesh is disposed first.
        this.mesh = new Mesh(false, this.capacity, 0, array);
    }

    public void addPoint(Vector3 position, Color color, float u, float v,
                         float pointSize, float regionSpan, float angle) {
        // currentPack starts null, so startPack must have run at least once.
        if (currentPack == null)
            throw new IllegalStateException(
                    "PointSpriteBatch.startPack must be called before addPoint.");
        currentPack.addPoint(position, color, u, v, pointSize, regionSpan, angle);
    }

    public void setCamera(Camera camera) {
        this.combinedMatrix.set(camera.combined);
        this.viewMatrix.set(camera.view);
    }

    /**
     * Reuses a pack only when texture and shader are the same instances (==). packCapacity sizes
     * only a newly created pack, and packs persist across frames.
     */
    public void startPack(int packCapacity, Texture texture, ShaderProgram shader) {
        PointPack pack = null;
        // A same-texture pack keeps pack set while the scan goes on, and setting index past the
        // end breaks out. A different texture resets pack to null, so a non-null pack after the
        // loop either matches both texture and shader or was just inserted.
        for (int index = 0; index < packs.size; index++) {
            pack = packs.get(index);
            if (pack.texture == texture) {
                if (pack.shader == shader) {
                    index = packs.size + 1;
                } else if (index + 1 == packs.size || packs.get(index + 1).texture != texture) {
                    // No pack of this texture has the shader: a new one goes after them.
                    pack = new PointPack(packCapacity, texture, shader);
                    packs.insert(index + 1, pack);
                    index = packs.size + 1;
                }
            } else {
                pack = null;
            }
        }
        if (pack == null) {
            pack = new PointPack(packCapacity, texture, shader);
            packs.add(pack);
        }
        this.currentPack = pack;
    }

    @Override
    public void dispose() {
        if (mesh != null) {
            mesh.dispose();
            mesh = null;
        }
    }

    public void end() {
        if (packs.size == 0)
            return;
        // Points are depth tested but write no depth, so they hide behind geometry already drawn
        // without blocking one another.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LESS);
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl30.glEnable(0x8861); // GL_POINT_SPRITE
        Gdx.gl.glEnable(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);
        for (int i = 0; i < packs.size; i++) {
            PointPack p = packs.get(i);
            if (p.pointCount > 0) {
                p.shader.begin();
                p.texture.bind();
                p.shader.setUniformMatrix("u_mpMatrix", combinedMatrix);
                p.shader.setUniformi("u_sampler0", 0);
                int len = p.pointCount;
                // Example: 9000 points against 8192 vertices rebuilds the mesh for 10024; the mesh
                // never shrinks.
                if (len > capacity) {
                    len += 1024;
                    createMesh(len);
                }
                // vertexCursor is the float count, 9 per point.
                mesh.setVertices(p.vertices, 0, p.vertexCursor);
                mesh.render(p.shader, GL20.GL_POINTS);
                p.shader.end();
                // Only the counters reset; the pack and its array stay in packs for the next
                // frame.
                p.vertexCursor = 0;
                p.pointCount = 0;
            }
        }
        // Undoes the state set above and turns depth writes back on; depth testing and blending
        // end disabled whatever they were before.
        Gdx.gl.glDisable(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);
        Gdx.gl30.glDisable(0x8861);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

}
