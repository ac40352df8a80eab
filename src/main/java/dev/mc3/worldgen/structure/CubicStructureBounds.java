package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** A structure's inclusive block box inside the cubic world. */
public record CubicStructureBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    private static final int MIN_BLOCK = CubePos.MIN * 16;
    private static final int MAX_BLOCK = CubePos.MAX * 16 + 15;

    /** The box clipped to the cubic world; empty when nothing of it is left there. */
    public static Optional<CubicStructureBounds> fromClippedToWorld(BoundingBox box) {
        CubicStructureBounds clipped = new CubicStructureBounds(
                Math.max(MIN_BLOCK, box.minX()), Math.max(MIN_BLOCK, box.minY()), Math.max(MIN_BLOCK, box.minZ()),
                Math.min(MAX_BLOCK, box.maxX()), Math.min(MAX_BLOCK, box.maxY()), Math.min(MAX_BLOCK, box.maxZ()));
        return clipped.minX <= clipped.maxX && clipped.minY <= clipped.maxY && clipped.minZ <= clipped.maxZ
                ? Optional.of(clipped)
                : Optional.empty();
    }

    /** Whether the box reaches into {@code cube}. */
    public boolean intersects(CubePos cube) {
        return minX >> 4 <= cube.x() && cube.x() <= maxX >> 4
                && minY >> 4 <= cube.y() && cube.y() <= maxY >> 4
                && minZ >> 4 <= cube.z() && cube.z() <= maxZ >> 4;
    }
}
