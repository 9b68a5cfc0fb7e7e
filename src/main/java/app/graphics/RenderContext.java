package app.graphics;

/** What the world objects are given to queue their parts into; DecalManager is the one implementation. */
public interface RenderContext {
}
