/*
 * Indexes structure starts twice: in a TreeMap by key, and by every packed chunk column that a
 * start's bounds cover. add and remove keep the two maps in step. add removes any start with the
 * same key first, so that start's old columns are cleared before the new ones are filled.
 * intersecting looks up only the cube's column and then checks the full bounds for the vertical
 * extent. Column entries whose key set becomes empty are dropped.
 */
package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.LongConsumer;

import net.minecraft.world.level.ChunkPos;

/** Structure starts by key, and by the cube columns their bounds cover. Not thread-safe. */
public final class CubicStructureIndex<T> {
    private final Map<CubicStructureKey, CubicStructureStart<T>> starts = new TreeMap<>();
    /**
     * The TreeSets make intersecting return starts in key order.
     */
    private final Map<Long, Set<CubicStructureKey>> byColumn = new HashMap<>();

    /** Adds a start, replacing one of the same key. */
    public void add(CubicStructureStart<T> start) {
        // Without this, a replaced start with different bounds would leave its key listed under
        // columns it no longer covers.
        remove(start.key());
        starts.put(start.key(), start);
        forEachColumn(start.bounds(),
                column -> byColumn.computeIfAbsent(column, ignored -> new TreeSet<>()).add(start.key()));
    }

    public void remove(CubicStructureKey key) {
        CubicStructureStart<T> removed = starts.remove(key);
        if (removed == null) return;
        forEachColumn(removed.bounds(), column -> {
            Set<CubicStructureKey> keys = byColumn.get(column);
            // keys is never null here, because the stored start's bounds give the same columns
            // that add indexed.
            keys.remove(key);
            if (keys.isEmpty()) byColumn.remove(column);
        });
    }

    /** The starts whose bounds reach into {@code cube}, in key order. */
    public List<CubicStructureStart<T>> intersecting(CubePos cube) {
        List<CubicStructureStart<T>> result = new ArrayList<>();
        // A column with no starts gives an empty list.
        for (CubicStructureKey key : byColumn.getOrDefault(ChunkPos.pack(cube.x(), cube.z()), Set.of())) {
            CubicStructureStart<T> start = starts.get(key);
            if (start.bounds().intersects(cube)) result.add(start);
        }
        return result;
    }

    public int size() {
        return starts.size();
    }

    private static void forEachColumn(CubicStructureBounds bounds, LongConsumer action) {
        // The shift floors negative coordinates, so minX -20 to maxX 3 covers columns -2 through
        // 0. Every column in the box is visited, so a wide box costs one entry per column.
        for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
            for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                action.accept(ChunkPos.pack(x, z));
            }
        }
    }
}
