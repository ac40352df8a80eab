package dev.mc3.server;

/** Layer generation of a cubic level; here, the key of a layer by its section range. */
public final class LayerGenerationManager {
    /**
     * The class only holds the nested key type, so it is never instantiated.
     */
    private LayerGenerationManager() {
    }

    /** A layer's inclusive section Y range. */
    public record LayerKey(int minSectionY, int maxSectionY) {}
}
