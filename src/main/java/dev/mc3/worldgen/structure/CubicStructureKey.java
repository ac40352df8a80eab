package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;

import java.util.Comparator;

import net.minecraft.resources.Identifier;

/** Identifies a start: which structure, in which layer, from which origin cube. Ordered for a {@code TreeMap}. */
public record CubicStructureKey(Identifier structure, LayerKey layer, CubePos originCube)
        implements Comparable<CubicStructureKey> {
    private static final Comparator<CubicStructureKey> ORDER = Comparator
            .comparing((CubicStructureKey key) -> key.structure().toString())
            .thenComparing(CubicStructureKey::layer)
            .thenComparingInt(key -> key.originCube().x())
            .thenComparingInt(key -> key.originCube().y())
            .thenComparingInt(key -> key.originCube().z());

    @Override
    public int compareTo(CubicStructureKey other) {
        return ORDER.compare(this, other);
    }
}
