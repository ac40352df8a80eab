/*
 * Decides, column by column, which structure sets start a structure there, builds those starts
 * through the layered generator and records their world-clipped cubic bounds in a shared index.
 * Decisions are cached per origin column in an access-ordered map capped at maxCachedColumns;
 * evicting a column also drops its starts from the index, so the index holds starts of retained
 * columns only. startsIntersecting first resolves every origin column within eight columns of the
 * query, then reads the index cube by cube. Cache and index changes happen under one lock, and
 * freshCopy rebuilds a start from its stored tag.
 */
package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/**
 * Runs Vanilla's structure-set selection at structure-start origins and converts only generated
 * starts into world-space cubic bounds. The provider never reads terrain.
 */
public final class CubicStructureStartProvider {
    /** Radius, in columns, of structure origins considered around a queried column. */
    public static final int STRUCTURE_ORIGIN_RADIUS = 8;

    /** Default bounded retention of origin columns. */
    public static final int DEFAULT_MAX_CACHED_COLUMNS = 4096;

    /** One complete origin neighbourhood of {@code STRUCTURE_ORIGIN_RADIUS}. */
    private static final int MIN_CACHED_COLUMNS =
            (STRUCTURE_ORIGIN_RADIUS * 2 + 1) * (STRUCTURE_ORIGIN_RADIUS * 2 + 1);

    /** A generated start with its serialized form, tagged with the provider that made it. */
    public static final class StructureSnapshot {
        /**
         * Identity token compared against the provider's snapshotOwner in freshCopy, so snapshots
         * made by another provider are rejected.
         */
        private final Object owner;
        private final StructureStart start;
        private final CompoundTag serialized;

        private StructureSnapshot(Object owner, StructureStart start, CompoundTag serialized) {
            this.owner = Objects.requireNonNull(owner, "owner");
            this.start = Objects.requireNonNull(start, "start");
            // The tag is copied at construction, so later changes to the caller's tag cannot alter
            // what freshCopy reloads.
            this.serialized = Objects.requireNonNull(serialized, "serialized").copy();
        }

        /** The owned generated object. Callers must treat it as immutable. */
        public StructureStart start() {
            // Returns the same instance that the index holds, not a copy.
            return start;
        }
    }

    private final LayeredChunkGenerator generator;
    private final RegistryAccess registryAccess;
    private final ChunkGeneratorStructureState structureState;
    private final @Nullable StructureTemplateManager structureTemplateManager;
    private final ResourceKey<Level> level;
    /**
     * Filled by generate and emptied by evictEldestColumns.
     */
    private final CubicStructureIndex<StructureSnapshot> index = new CubicStructureIndex<>();
    /**
     * Guards columnCache and the index; startsIntersecting calls startsForColumn while holding it,
     * which works because Java monitors are re-entrant.
     */
    private final Object lock = new Object();
    /**
     * Unique per provider instance; stamped into every snapshot this provider makes.
     */
    private final Object snapshotOwner = new Object();
    private final int maxCachedColumns;
    // Access-ordered LRU of resolved structure-set decisions per origin column.
    private final LinkedHashMap<Long, Map<Holder<StructureSet>, Optional<CubicStructureStart<StructureSnapshot>>>>
            columnCache = new LinkedHashMap<>(16, 0.75f, true);

    /** The template manager may be null. */
    public CubicStructureStartProvider(LayeredChunkGenerator generator,
                                       RegistryAccess registryAccess,
                                       ChunkGeneratorStructureState structureState,
                                       @Nullable StructureTemplateManager structureTemplateManager,
                                       ResourceKey<Level> level) {
        this(generator, registryAccess, structureState, structureTemplateManager, level,
                DEFAULT_MAX_CACHED_COLUMNS);
    }

    CubicStructureStartProvider(LayeredChunkGenerator generator,
                                RegistryAccess registryAccess,
                                ChunkGeneratorStructureState structureState,
                                @Nullable StructureTemplateManager structureTemplateManager,
                                ResourceKey<Level> level,
                                int maxCachedColumns) {
        this.generator = Objects.requireNonNull(generator, "generator");
        this.registryAccess = Objects.requireNonNull(registryAccess, "registryAccess");
        this.structureState = Objects.requireNonNull(structureState, "structureState");
        this.structureTemplateManager = structureTemplateManager;
        this.level = Objects.requireNonNull(level, "level");
        // The floor is 17 x 17 = 289 columns, the full neighbourhood startsIntersecting resolves.
        // With fewer slots, resolving later origin columns would evict earlier ones, and their
        // starts would leave the index before the cube query runs.
        if (maxCachedColumns < MIN_CACHED_COLUMNS) {
            throw new IllegalArgumentException(
                    "maxCachedColumns must retain one complete structure-origin ring (at least "
                            + MIN_CACHED_COLUMNS + "), got " + maxCachedColumns);
        }
        this.maxCachedColumns = maxCachedColumns;
    }

    /** Ordered Vanilla selection for one caller-supplied structure-origin column. */
    public List<CubicStructureStart<StructureSnapshot>> startsForColumn(ChunkPos column) {
        Objects.requireNonNull(column, "column");
        requireWorldColumn(column);
        synchronized (lock) {
            // The packed long is the cache key for this column.
            long packedColumn = column.pack();
            Map<Holder<StructureSet>, Optional<CubicStructureStart<StructureSnapshot>>> resolved =
                    columnCache.get(packedColumn);
            if (resolved == null) {
                resolved = new HashMap<>();
                columnCache.put(packedColumn, resolved);
                // The new column is the youngest entry, so eviction removes older columns first.
                evictEldestColumns();
            }
            // A set is skipped when it contains a structure already started in this column;
            // structure-set order is preserved and earlier decisions are reused.
            List<CubicStructureStart<StructureSnapshot>> result = new ArrayList<>();
            // Built lazily, only once some set in this call still needs a decision; it is an
            // identity set of the structures started so far in this column.
            Set<Structure> generatedStructures = null;
            for (Holder<StructureSet> setHolder : structureState.possibleStructureSets()) {
                Optional<CubicStructureStart<StructureSnapshot>> start = resolved.get(setHolder);
                if (start == null) {
                    if (generatedStructures == null) {
                        generatedStructures = Collections.newSetFromMap(new IdentityHashMap<>());
                        // Seeds the set with structures from sets already accepted earlier in this
                        // call.
                        for (CubicStructureStart<StructureSnapshot> generated : result) {
                            generatedStructures.add(generated.payload().start().getStructure());
                        }
                    }
                    Set<Structure> resolvedGeneratedStructures = generatedStructures;
                    // If any structure listed by this set has already started here, the set is
                    // recorded as empty without generating.
                    boolean overlapsGeneratedStructure = setHolder.value().structures().stream()
                            .anyMatch(entry -> resolvedGeneratedStructures.contains(entry.structure().value()));
                    start = overlapsGeneratedStructure
                            ? Optional.empty()
                            : resolve(column, setHolder);
                    // Empty outcomes are cached too, so a later call neither repeats placement
                    // checks nor regenerates.
                    resolved.put(setHolder, start);
                }
                if (start.isPresent()) {
                    CubicStructureStart<StructureSnapshot> value = start.get();
                    result.add(value);
                    // When the set has not been built yet, it is rebuilt from result on first
                    // need, so skipping the add loses nothing.
                    if (generatedStructures != null) {
                        generatedStructures.add(value.payload().start().getStructure());
                    }
                }
            }
            // The caller receives an unmodifiable list.
            return List.copyOf(result);
        }
    }

    /**
     * All generated starts in the column's deterministic origin neighbourhood whose exact cubic
     * bounds intersect the requested source-column cube Y range.
     */
    public List<CubicStructureStart<StructureSnapshot>> startsIntersecting(ChunkPos column,
                                                                            int minCubeY,
                                                                            int maxCubeY) {
        Objects.requireNonNull(column, "column");
        requireWorldColumn(column);
        // Both ends must be valid cube coordinates and the range may be a single cube but not
        // inverted.
        if (!(CubePos.isCubeCoordinate(minCubeY)
                && CubePos.isCubeCoordinate(maxCubeY) && minCubeY <= maxCubeY)) {
            throw new IllegalArgumentException(
                    "Invalid cubic structure query range: " + minCubeY + ".." + maxCubeY);
        }
        synchronized (lock) {
            // Resolve every origin column within the radius, clamped to the world.
            int minOriginX = Math.max(CubePos.MIN, column.x() - STRUCTURE_ORIGIN_RADIUS);
            int maxOriginX = Math.min(CubePos.MAX, column.x() + STRUCTURE_ORIGIN_RADIUS);
            int minOriginZ = Math.max(CubePos.MIN, column.z() - STRUCTURE_ORIGIN_RADIUS);
            int maxOriginZ = Math.min(CubePos.MAX, column.z() + STRUCTURE_ORIGIN_RADIUS);
            for (int originX = minOriginX; originX <= maxOriginX; originX++) {
                for (int originZ = minOriginZ; originZ <= maxOriginZ; originZ++) {
                    // The returned list is ignored; the call only fills the cache and the index.
                    startsForColumn(new ChunkPos(originX, originZ));
                }
            }

            // Query each cube of the range and merge the hits by key.
            Map<CubicStructureKey, CubicStructureStart<StructureSnapshot>> found = new TreeMap<>();
            for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
                for (CubicStructureStart<StructureSnapshot> start
                        : index.intersecting(CubePos.of(column.x(), cubeY, column.z()))) {
                    found.putIfAbsent(start.key(), start);
                }
            }
            return List.copyOf(found.values());
        }
    }

    /**
     * Counts starts currently indexed, which shrinks as columns are evicted.
     */
    public int knownStartCount() { return index.size(); }

    /** Number of start-origin columns retained by the bounded cache. */
    public int knownColumnCount() {
        synchronized (lock) { return columnCache.size(); }
    }

    /** Number of resolved `(column, structure-set)` decisions retained by the bounded cache. */
    public int knownResolutionCount() {
        synchronized (lock) {
            // Counts every cached decision, including sets that produced no start.
            return columnCache.values().stream().mapToInt(Map::size).sum();
        }
    }

    /**
     * Reloads a provider-owned payload from its serialized form. The indexed payload is never
     * returned or mutated.
     */
    public StructureStart freshCopy(CubicStructureStart<StructureSnapshot> start) {
        Objects.requireNonNull(start, "start");
        StructureSnapshot snapshot = start.payload();
        // Reference comparison with this provider's token, not equals.
        if (snapshot.owner != snapshotOwner) {
            throw new IllegalStateException("Start was not generated by this provider: " + start.key());
        }
        // Loads from a fresh copy of the stored tag, so reloading cannot alter the snapshot and
        // each call yields an independent start.
        StructureStart copy = StructureStart.loadStaticStart(
                new StructurePieceSerializationContext(null, registryAccess, structureTemplateManager),
                snapshot.serialized.copy(), structureState.getLevelSeed());
        // A null from loadStaticStart means the tag could not be turned back into a start.
        if (copy == null) throw new IllegalStateException("Start snapshot did not reload: " + start.key());
        return copy;
    }

    private Optional<CubicStructureStart<StructureSnapshot>> resolve(ChunkPos column,
                                                                     Holder<StructureSet> setHolder) {
        StructureSet set = setHolder.value();
        StructurePlacement placement = set.placement();
        // The set's placement must accept this column before any structure is tried.
        if (!placement.isStructureChunk(structureState, column.x(), column.z())) {
            return Optional.empty();
        }

        List<StructureSet.StructureSelectionEntry> structures = set.structures();
        // A single candidate needs no random draw.
        if (structures.size() == 1) {
            return generate(column, structures.getFirst());
        }

        // Weighted pick without replacement, seeded per column, until one structure generates.
        ArrayList<StructureSet.StructureSelectionEntry> options = new ArrayList<>(structures);
        // Seeded from the level seed and the column, so the same column always tries candidates in
        // the same order.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureSeed(structureState.getLevelSeed(), column.x(), column.z());
        int totalWeight = options.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum();
        while (!options.isEmpty()) {
            // With weights 3 and 1 the total is 4; a draw of 0 to 2 goes negative at the first
            // option and picks index 0, while a draw of 3 reaches 0 there, stays non-negative,
            // then goes to -1 at the second option and picks index 1.
            int choice = random.nextInt(totalWeight);
            int selectedIndex = 0;
            for (var option : options) {
                choice -= option.weight();
                if (choice < 0) break;
                selectedIndex++;
            }
            var selected = options.get(selectedIndex);
            Optional<CubicStructureStart<StructureSnapshot>> generated = generate(column, selected);
            if (generated.isPresent()) {
                return generated;
            }
            // A candidate that failed to generate is dropped and its weight removed, so the next
            // draw covers only the remaining options.
            options.remove(selectedIndex);
            totalWeight -= selected.weight();
        }
        // Reached when every candidate failed to generate.
        return Optional.empty();
    }

    private Optional<CubicStructureStart<StructureSnapshot>> generate(ChunkPos column,
                                                                      StructureSet.StructureSelectionEntry selected) {
        Optional<LayeredChunkGenerator.GeneratedLayeredStart> generated = generator.generateLayeredStart(
                selected, registryAccess, structureTemplateManager, structureState.getLevelSeed(),
                column, 0, level, structureState.randomState());
        // No layered start was produced for this candidate.
        if (generated.isEmpty()) return Optional.empty();
        var result = generated.get();
        // The layer at the reported index supplies the LayerKey part of the start's key.
        Layer layer = generator.layers().get(result.layerIndex());
        // A start whose box lies wholly outside the cubic world yields no bounds and is treated as
        // not generated.
        Optional<CubicStructureBounds> clippedBounds =
                CubicStructureBounds.fromClippedToWorld(result.start().getBoundingBox());
        if (clippedBounds.isEmpty()) return Optional.empty();
        CubicStructureBounds bounds = clippedBounds.get();
        // The origin cube uses the lowest clipped block Y shifted down by four bits, which floors,
        // so a minY of -20 gives cube Y -2.
        CubePos originCube = CubePos.of(column.x(), bounds.minY() >> 4, column.z());
        // Serialized once here; freshCopy always rebuilds from this tag.
        CompoundTag serialized = result.start().createTag(
                new StructurePieceSerializationContext(null, registryAccess, structureTemplateManager), column);
        CubicStructureStart<StructureSnapshot> start = new CubicStructureStart<>(
                new CubicStructureKey(result.structure(), LayerKey.of(layer), originCube), bounds,
                new StructureSnapshot(snapshotOwner, result.start(), serialized));
        // Indexed immediately; the entry stays until its column is evicted.
        index.add(start);
        return Optional.of(start);
    }

    private void evictEldestColumns() {
        Iterator<Map.Entry<Long, Map<Holder<StructureSet>,
                Optional<CubicStructureStart<StructureSnapshot>>>>> entries =
                columnCache.entrySet().iterator();
        // Drop least-recently-used columns and remove their starts from the index.
        while (columnCache.size() > maxCachedColumns && entries.hasNext()) {
            Map<Holder<StructureSet>, Optional<CubicStructureStart<StructureSnapshot>>> evicted =
                    entries.next().getValue();
            entries.remove();
            for (Optional<CubicStructureStart<StructureSnapshot>> start : evicted.values()) {
                // Starts are removed from the index by key, so the evicted column's starts stop
                // answering queries.
                start.ifPresent(value -> index.remove(value.key()));
            }
        }
    }

    private static void requireWorldColumn(ChunkPos column) {
        // Both X and Z must be valid cube coordinates.
        if (!(CubePos.isCubeCoordinate(column.x()) && CubePos.isCubeCoordinate(column.z()))) {
            throw new IllegalArgumentException("Structure column leaves the cubic world: " + column);
        }
    }
}
