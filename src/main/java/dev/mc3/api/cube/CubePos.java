package dev.mc3.api.cube;

import java.util.Optional;

/** A cube's position in cube coordinates: one 16×16×16 section of the cubic world. */
public record CubePos(int x, int y, int z) {
    /** Lowest cube coordinate on every axis. */
    public static final int MIN = -1_875_000;
    /** Highest cube coordinate on every axis. */
    public static final int MAX = 1_874_999;

    /** The cube at these coordinates; coordinates outside the cubic world are rejected. */
    public static CubePos of(int x, int y, int z) {
        if (!isInBounds(x, y, z)) {
            throw new IllegalArgumentException("Cube " + x + "/" + y + "/" + z + " lies outside the cubic world");
        }
        return new CubePos(x, y, z);
    }

    public static boolean isCubeCoordinate(int coordinate) {
        return coordinate >= MIN && coordinate <= MAX;
    }

    public static boolean isInBounds(int x, int y, int z) {
        return isCubeCoordinate(x) && isCubeCoordinate(y) && isCubeCoordinate(z);
    }

    /** Whether the offset cube stays in the cubic world; computed in longs so it never overflows. */
    public static boolean isOffsetInBounds(int x, int y, int z, int dx, int dy, int dz) {
        return inRange((long) x + dx) && inRange((long) y + dy) && inRange((long) z + dz);
    }

    private static boolean inRange(long coordinate) {
        return coordinate >= MIN && coordinate <= MAX;
    }

    /** The offset cube, or empty when it leaves the cubic world. */
    public Optional<CubePos> tryOffset(int dx, int dy, int dz) {
        return isOffsetInBounds(x, y, z, dx, dy, dz)
                ? Optional.of(new CubePos(x + dx, y + dy, z + dz))
                : Optional.empty();
    }

    /** Packs a block position local to a cube as {@code ly<<8 | lz<<4 | lx}. */
    public static short packLocal(int localX, int localY, int localZ) {
        return (short) ((localY & 0xF) << 8 | (localZ & 0xF) << 4 | (localX & 0xF));
    }

    /** {@code x/y/z}: no comma, as the trace CSV needs. */
    @Override
    public String toString() {
        return x + "/" + y + "/" + z;
    }
}
