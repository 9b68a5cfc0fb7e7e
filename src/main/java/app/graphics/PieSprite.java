/*
 * Draws a texture region as a pie: only the part swept from the top middle of the rectangle
 * through progress of a full turn is shown, either clockwise or counterclockwise. draw rebuilds
 * the vertex array only while dirty, which the setters raise on a changed value, as does any
 * change of position or size. The rebuild walks the unit-square outline OUTLINE two edges per
 * clipSegment call until the ray from the center at the end angle is met. Each call adds one quad
 * around the center through addVertex.
 */
package app.graphics;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

public class PieSprite {
    /**
     * Nine points and eight edges, clockwise from the top middle back to it; each consecutive pair
     * of edges meets at one corner of the square.
     */
    public static final Vector2[] OUTLINE = new Vector2[]{new Vector2(0.5f, 1.0f),
            new Vector2(1.0f, 1.0f), new Vector2(1.0f, 0.5f), new Vector2(1.0f, 0.0f),
            new Vector2(0.5f, 0.0f), new Vector2(0.0f, 0.0f), new Vector2(0.0f, 0.5f),
            new Vector2(0.0f, 1.0f), new Vector2(0.5f, 1.0f)};

    private float x;
    private float y;
    private float width;
    private float height;
    private float color;
    private TextureRegion region;
    private float[] vertices;
    private Vector2 center;
    private Vector2 direction;
    private float progress;

    private float startAngle;
    private float angle;
    private boolean clockwise;

    private boolean dirty = true;
    private int vertexCount = 0;
    private float u;
    private float v;
    private float u2;
    private float uSpan;
    private float vSpan;

    public PieSprite(TextureRegion region, float x, float y, float width, float height,
            boolean clockwise) {
        this.region = region;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        u = region.getU();
        v = region.getV();
        u2 = region.getU2();
        float v2 = region.getV2();

        uSpan = u2 - u;
        vSpan = v2 - v;

        progress = 0f;
        // Room for 16 vertices of 5 floats, which is four quads, one per clipSegment call.
        vertices = new float[16 * 5];
        this.clockwise = clockwise;
        startAngle = 90f;
        color = Color.WHITE.toFloatBits();
        dirty = true;
    }

    /**
     * Adds one quad from the center over the corner between edges Q1-Q2 and Q2-P2, cut by the ray
     * to direction. If the ray crosses Q1-Q2, the quad collapses to the triangle center, Q1,
     * crossing point (that point is added twice). If it crosses Q2-P2, the quad ends at the
     * crossing. Otherwise both edges are filled whole, and returning false tells the caller to go
     * on.
     */
    private boolean clipSegment(Vector2 Q1, Vector2 Q2, Vector2 P2, Vector2 direction) {
        Vector2 intersection = new Vector2();

        this.center = new Vector2(0.5f, 0.5f);
        addVertex(this.center, this.color);
        addVertex(Q1, this.color);

        if (Intersector.intersectSegments(this.center, direction, Q1, Q2, intersection)) {
            addVertex(intersection, this.color);
            addVertex(intersection, this.color);
        } else if (Intersector.intersectSegments(this.center, direction, Q2, P2, intersection)) {
            addVertex(Q2, this.color);
            addVertex(intersection, this.color);
        } else {
            addVertex(Q2, this.color);
            addVertex(P2, this.color);
            return false;
        }
        return true;
    }

    /**
     * Maps local 0..1 coordinates linearly onto both the target rectangle and the region's UVs;
     * v runs downwards, so the top edge takes the region's v, as SpriteBatch draws it.
     * vertexCount counts floats, not vertices.
     */
    private void addVertex(Vector2 position, float c) {
        float x = this.x + position.x * this.width;
        float y = this.y + position.y * this.height;
        float u = this.u + position.x * this.uSpan;
        float v = this.v + (1 - position.y) * this.vSpan;

        vertices[vertexCount] = x;
        vertices[vertexCount + 1] = y;
        vertices[vertexCount + 2] = c;
        vertices[vertexCount + 3] = u;
        vertices[vertexCount + 4] = v;
        vertexCount += 5;
    }

    public void draw(SpriteBatch batch, float x, float y, float width, float height) {
        if (progress == 0) return;
        if (this.x != x || this.y != y || this.width != width || this.height != height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            dirty = true;
        }

        if (dirty) {
            boolean skip;
            vertexCount = 0;
            if (clockwise) {
                // The 359.9 cap keeps a full turn off the start: at 360 the ray would point
                // straight up through the first edge's start point and could collapse the pie to
                // nothing.
                angle = startAngle - Math.min(progress * 360f, 359.9f);
                skip = false;
                // direction lies one unit from the center, beyond every point of the square (the
                // corners are about 0.71 away), so the ray reaches the outline. Example: progress
                // 0.1 gives angle 54 and direction about (1.09, 1.31), which crosses the top edge
                // near (0.86, 1); the first clipSegment draws one triangle and stops.
                this.direction = new Vector2(0.5f + MathUtils.cosDeg(this.angle),
                        0.5f + MathUtils.sinDeg(this.angle));

                int i = 0;
                while (!skip && i < OUTLINE.length) {
                    // The indices are evaluated left to right, so i = 0 passes points 0, 1 and 2
                    // and leaves i at 2, where the next call starts.
                    skip = this.clipSegment(OUTLINE[i++], OUTLINE[i++], OUTLINE[i],
                            this.direction);
                }

            } else {
                this.angle = Math.min(progress * 360f, 359.9f) + startAngle;

                skip = false;
                this.direction = new Vector2(0.5f + MathUtils.cosDeg(this.angle),
                        0.5f + MathUtils.sinDeg(this.angle));
                // Counterclockwise walks OUTLINE backwards: points 8, 7, 6, then 6, 5, 4, and so
                // on down to 2, 1, 0.
                int j = PieSprite.OUTLINE.length - 1;
                while (!skip && j > 0) {
                    skip = this.clipSegment(OUTLINE[j--], OUTLINE[j--], OUTLINE[j], this.direction);
                }
            }
            dirty = false;
        }
        // vertexCount is a multiple of 20 floats, matching the four-vertex quads SpriteBatch
        // draws.
        batch.draw(region.getTexture(), vertices, 0, vertexCount);
    }

    public void setClockwise(boolean clockwise) {
        if (this.clockwise != clockwise) {
            this.clockwise = clockwise;
            dirty = true;
        }
    }

    public void setColor(Color color) {
        float c = color.toFloatBits();
        // Color is baked into every vertex, so a change forces a rebuild.
        if (this.color != c) {
            this.color = c;
            dirty = true;
        }
    }

    public void setProgress(float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            dirty = true;
        }
    }

    public void setStartAngle(float angle) {
        if (this.startAngle != angle) {
            this.startAngle = angle;
            dirty = true;
        }
    }
}
