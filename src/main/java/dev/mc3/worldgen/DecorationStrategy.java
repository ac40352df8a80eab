package dev.mc3.worldgen;

import dev.mc3.api.cube.CubePos;

import net.minecraft.world.level.ChunkPos;

/**
 * How a layer spreads its decoration along cube Y:
 *
 * <ul>
 *   <li>{@link #HALO}: each anchor decorates only its own cube.</li>
 *   <li>{@link #BATCH_GROUP} and {@link #SPILL}: each anchor decorates the whole
 *       {@link #GROUP_SIZE}-cube band that contains it.</li>
 * </ul>
 */
public enum DecorationStrategy {

    /** Decoration range is the anchor cube alone. */
    HALO {
        @Override public int decorationMinCubeY(int anchorCubeY) { return anchorCubeY; }
        @Override public int decorationMaxCubeY(int anchorCubeY) { return anchorCubeY; }
    },

    /**
     * Decoration range is the {@link #GROUP_SIZE}-cube band aligned to a fixed world grid
     * (band {@code B} covers {@code [3B .. 3B+2]}).
     */
    BATCH_GROUP {
        @Override public int decorationMinCubeY(int anchorCubeY) { return bandMinCubeY(anchorCubeY); }
        @Override public int decorationMaxCubeY(int anchorCubeY) { return bandMaxCubeY(anchorCubeY); }
    },

    /** Uses the same fixed {@link #GROUP_SIZE}-cube band as {@link #BATCH_GROUP}. */
    SPILL {
        @Override public int decorationMinCubeY(int anchorCubeY) { return bandMinCubeY(anchorCubeY); }
        @Override public int decorationMaxCubeY(int anchorCubeY) { return bandMaxCubeY(anchorCubeY); }
    };

    /** Cubes per band. */
    public static final int GROUP_SIZE = 3;

    /** Band anchor: the lowest cube of the {@code GROUP_SIZE} band containing {@code cubeY}. */
    public static int bandMinCubeY(int cubeY) {
        // floorDiv rounds toward negative infinity, so bands stay aligned below zero. For example,
        // cube -1 gives -3 (band -3..-1) and cube 7 gives 6 (band 6..8), where plain division
        // would put -1 in band 0.
        int min = Math.floorDiv(cubeY, GROUP_SIZE) * GROUP_SIZE;
        // Clamp so a group never contains an out-of-bounds cube Y
        return Math.max(CubePos.MIN, min);
    }

    /** Highest cube of the band anchored by {@link #bandMinCubeY(int)}, clamped likewise. */
    public static int bandMaxCubeY(int cubeY) {
        // Built from the already-clamped band minimum. The upper end is then capped at CubePos.MAX
        // so a top band never extends past the world.
        int max = bandMinCubeY(cubeY) + GROUP_SIZE - 1;
        return Math.min(CubePos.MAX, max);
    }

    /** Lowest cube Y (inclusive) decorated for the given anchor cube. */
    public abstract int decorationMinCubeY(int anchorCubeY);

    /** Highest cube Y (inclusive) decorated for the given anchor cube. */
    public abstract int decorationMaxCubeY(int anchorCubeY);

    /**
     * The middle column of the 3x3 tile containing {@code column}. Tiles are aligned to a fixed
     * grid, so every column of a tile gets the same anchor.
     */
    public static ChunkPos tileAnchor(ChunkPos column) {
        // The anchor is tile*floor(x/3) + 1. Columns -3..-1 all anchor at -2, and columns 3..5 all
        // anchor at 4.
        int tile = 3;
        return new ChunkPos(
                Math.floorDiv(column.x(), tile) * tile + tile / 2,
                Math.floorDiv(column.z(), tile) * tile + tile / 2);
    }

    /** Config key form ({@code halo}, {@code batch}, {@code spill}). */
    public String key() {
        // This switch has no default, so adding a constant without a key here stops compilation.
        return switch (this) {
            case HALO -> "halo";
            case BATCH_GROUP -> "batch";
            case SPILL -> "spill";
        };
    }

    /** Parses the config key; unknown keys throw. */
    public static DecorationStrategy parse(String raw) {
        // Null is mapped to a string that matches no case, so a null key throws
        // IllegalArgumentException like any other unknown key. Matching is case-sensitive.
        return switch (raw == null ? "" : raw) {
            case "halo" -> HALO;
            case "batch" -> BATCH_GROUP;
            case "spill" -> SPILL;
            default -> throw new IllegalArgumentException(
                    "Unknown decorationStrategy \"" + raw + "\" (expected halo | batch | spill)");
        };
    }
}
