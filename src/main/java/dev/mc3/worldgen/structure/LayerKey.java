package dev.mc3.worldgen.structure;

import dev.mc3.worldgen.Layer;

import java.util.Comparator;

/** A layer by its section range; orders structure keys of the same structure by layer. */
public record LayerKey(int minSectionY, int maxSectionY) implements Comparable<LayerKey> {
    private static final Comparator<LayerKey> ORDER =
            Comparator.comparingInt(LayerKey::minSectionY).thenComparingInt(LayerKey::maxSectionY);

    public static LayerKey of(Layer layer) {
        return new LayerKey(layer.minSectionY(), layer.maxSectionY());
    }

    @Override
    public int compareTo(LayerKey other) {
        return ORDER.compare(this, other);
    }
}
