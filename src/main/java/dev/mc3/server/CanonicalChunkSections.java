package dev.mc3.server;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Canonicalisation of empty (all-air) sections in tall levels: instead of every column owning its
 * own all-air {@link LevelChunkSection}s, columns share one canonical all-air section per uniform
 * biome. A shared section is marked through {@link Metadata} and must be detached
 * ({@link #detachIfShared}) before anything writes to it.
 */
public final class CanonicalChunkSections {
    /** Section-array length above which a column belongs to a tall level. */
    private static final int MIN_SECTIONS_FOR_CANONICAL = 512;

    /** One canonical all-air section per biome. Read concurrently, so a CHM. */
    private static final Map<Holder<Biome>, LevelChunkSection> CANONICAL_BY_BIOME = new ConcurrentHashMap<>();

    /** The per-thread load-construction scope marker; non-null while a scope is open. */
    private static final ThreadLocal<LoadConstructionScope> LOAD_CONSTRUCTION = new ThreadLocal<>();

    /** Test-only override for the construction of a new canonical section in {@link #canonicalAirSection}. */
    @Nullable
    static volatile BiFunction<PalettedContainerFactory, Holder<Biome>, LevelChunkSection> canonicalFactoryOverride;

    private CanonicalChunkSections() {
    }

    /** Opens the load-construction scope on the calling thread. Close order is checked so a
     * mis-nested close fails instead of restoring the wrong scope. */
    public static LoadConstructionScope beginLoadConstruction() {
        LoadConstructionScope previous = LOAD_CONSTRUCTION.get();
        LoadConstructionScope current = new LoadConstructionScope(previous);
        LOAD_CONSTRUCTION.set(current);
        return current;
    }

    /** Whether a load-construction scope is open on the calling thread. */
    public static boolean isLoadConstructionActive() {
        return LOAD_CONSTRUCTION.get() != null;
    }

    /** Exact nesting marker whose close restores an outer scope, if one existed. */
    public static final class LoadConstructionScope implements AutoCloseable {
        private final @Nullable LoadConstructionScope previous;
        private boolean closed;

        private LoadConstructionScope(@Nullable LoadConstructionScope previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (closed) return;
            if (LOAD_CONSTRUCTION.get() != this) {
                throw new IllegalStateException("Load-construction scopes must close in nesting order");
            }
            if (previous == null) {
                LOAD_CONSTRUCTION.remove();
            } else {
                LOAD_CONSTRUCTION.set(previous);
            }
            closed = true;
        }
    }

    /**
     * Per-section marker carried by {@code LevelChunkSection} once the marker mixin is applied:
     * the canonical-shared and windowed-placeholder flags plus an acquire counter.
     */
    public interface Metadata {
        /** @return whether the section is a shared canonical all-air section. */
        boolean mc3$isCanonicalShared();

        /** Marks the section as a shared canonical section. */
        void mc3$markCanonicalShared();

        /** @return the section's canonical acquire counter. */
        int mc3$getCanonicalAcquireCount();

        /** @return whether this section is a windowed-mode placeholder. */
        boolean mc3$isWindowedPlaceholder();

        /** Marks the section as a windowed placeholder. */
        void mc3$markWindowedPlaceholder();
    }

    /**
     * While a load-construction scope is open, fills every null slot of a tall level's section array
     * with the canonical all-air section for the default biome. Returns whether any slot was filled.
     */
    public static boolean fillInitialLoadSections(PalettedContainerFactory containerFactory,
                                                  @Nullable LevelChunkSection[] sections) {
        if (!isLoadConstructionActive() || sections == null || sections.length <= MIN_SECTIONS_FOR_CANONICAL) {
            return false;
        }
        boolean hasNull = false;
        for (LevelChunkSection section : sections) {
            if (section == null) {
                hasNull = true;
                break;
            }
        }
        if (!hasNull) return false;
        LevelChunkSection candidate = new LevelChunkSection(containerFactory);
        Holder<Biome> biome = candidate.getNoiseBiome(0, 0, 0);
        LevelChunkSection canonical = canonicalAirSection(containerFactory, biome, candidate);
        for (int idx = 0; idx < sections.length; idx++) {
            if (sections[idx] == null) sections[idx] = canonical;
        }
        return true;
    }

    /** Whether {@code section} is a shared canonical all-air section. */
    public static boolean isCanonicalShared(LevelChunkSection section) {
        return metadata(section).mc3$isCanonicalShared();
    }

    /** Whether {@code section} is a windowed-mode placeholder. */
    public static boolean isWindowedPlaceholder(LevelChunkSection section) {
        return metadata(section).mc3$isWindowedPlaceholder();
    }

    /** True for canonical-shared sections and windowed placeholders. */
    public static boolean skipsThreadingLock(LevelChunkSection section) {
        Metadata metadata = metadata(section);
        return metadata.mc3$isCanonicalShared() || metadata.mc3$isWindowedPlaceholder();
    }

    /** Marks {@code section} as a windowed placeholder. */
    static void markWindowedPlaceholder(LevelChunkSection section) {
        metadata(section).mc3$markWindowedPlaceholder();
    }

    /** The section's canonical acquire counter. */
    static int canonicalAcquireCount(LevelChunkSection section) {
        return metadata(section).mc3$getCanonicalAcquireCount();
    }

    /**
     * The section's marker; a section without the marker mixin (or null) is treated as
     * not-shared / not-placeholder.
     */
    private static Metadata metadata(LevelChunkSection section) {
        return section instanceof Metadata metadata ? metadata : UnmarkedMetadata.INSTANCE;
    }

    /** Marker for unmixed sections: reads report unmarked, marking throws. */
    private enum UnmarkedMetadata implements Metadata {
        INSTANCE;

        @Override
        public boolean mc3$isCanonicalShared() {
            return false;
        }

        @Override
        public void mc3$markCanonicalShared() {
            throw new IllegalStateException("Canonical-section marker mixin is not applied to LevelChunkSection");
        }

        @Override
        public int mc3$getCanonicalAcquireCount() {
            return 0;
        }

        @Override
        public boolean mc3$isWindowedPlaceholder() {
            return false;
        }

        @Override
        public void mc3$markWindowedPlaceholder() {
            throw new IllegalStateException("Canonical-section marker mixin is not applied to LevelChunkSection");
        }
    }

    /** Throws if {@code section} is a windowed placeholder: its content lives in the cube store. */
    public static void failIfWindowed(LevelChunkSection section, String method) {
        if (metadata(section).mc3$isWindowedPlaceholder()) {
            throw new IllegalStateException("Windowed placeholder section content lives in the cube store; " +
                "direct " + method + " is a missed cube-routing path");
        }
    }

    public static boolean isTallLevel(ChunkAccess chunk) {
        return chunk.getSectionsCount() > MIN_SECTIONS_FOR_CANONICAL;
    }

    /**
     * Makes section {@code idx} of {@code chunk} safe to mutate. If the slot holds a shared canonical
     * section it is first replaced with a private copy; any other slot is returned as is. Returns
     * {@code null} if {@code idx} is out of range.
     */
    public static @Nullable LevelChunkSection detachIfShared(ChunkAccess chunk, int idx) {
        LevelChunkSection[] sections = chunk.getSections();
        if (idx < 0 || idx >= sections.length) return null;
        LevelChunkSection section = sections[idx];
        if (!metadata(section).mc3$isCanonicalShared()) return section;
        synchronized (chunk) {
            section = sections[idx];
            if (metadata(section).mc3$isCanonicalShared()) {
                section = section.copy();
                sections[idx] = section;
            }
            return section;
        }
    }

    /** Applies {@link #canonicalise} to the loaded chunk and returns it. */
    public static CompletableFuture<ChunkAccess> canonicaliseOnLoad(CompletableFuture<ChunkAccess> loadFuture) {
        return loadFuture.thenApply(chunk -> {
            canonicalise(chunk);
            return chunk;
        });
    }

    /**
     * Replaces every private all-air section of uniform biome in a tall level's chunk with the
     * canonical section for that biome; the first such section seen for a biome becomes its canonical.
     */
    public static void canonicalise(ChunkAccess chunk) {
        if (!isTallLevel(chunk)) return;
        LevelChunkSection[] sections = chunk.getSections();
        synchronized (chunk) { // serialise against a concurrent detachIfShared on the same chunk
            for (int idx = 0; idx < sections.length; idx++) {
                LevelChunkSection section = sections[idx];
                Metadata metadata = metadata(section);
                // Skip sections already shared, windowed placeholders, and sections currently acquired.
                if (metadata.mc3$isCanonicalShared()
                    || metadata.mc3$isWindowedPlaceholder()
                    || metadata.mc3$getCanonicalAcquireCount() > 0) continue;
                if (section.hasOnlyAir()) {
                    Holder<Biome> biome = uniformBiome(section);
                    if (biome != null) {
                        LevelChunkSection canonical = CANONICAL_BY_BIOME.computeIfAbsent(biome, key -> {
                            metadata.mc3$markCanonicalShared();
                            return section;
                        });
                        sections[idx] = canonical;
                    }
                }
            }
        }
    }

    /** The section's biome if every 4×4×4 biome cell shares one holder, else null. */
    public static @Nullable Holder<Biome> uniformBiome(LevelChunkSection section) {
        Holder<Biome> first = section.getNoiseBiome(0, 0, 0);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    if (section.getNoiseBiome(x, y, z) != first) return null;
                }
            }
        }
        return first;
    }

    /** A biome container with every cell set to {@code biome}. */
    static PalettedContainer<Holder<Biome>> uniformBiomeContainer(PalettedContainerFactory containerFactory,
                                                                  Holder<Biome> biome) {
        PalettedContainer<Holder<Biome>> biomes = containerFactory.createForBiomes();
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    biomes.getAndSetUnchecked(x, y, z, biome);
                }
            }
        }
        return biomes;
    }

    /** The shared canonical all-air section for {@code biome}. */
    static LevelChunkSection canonicalAirSection(PalettedContainerFactory containerFactory, Holder<Biome> biome) {
        return canonicalAirSection(containerFactory, biome, null);
    }

    /**
     * Variant that uses {@code candidate}, when given, as the canonical section if none exists yet for
     * {@code biome}; otherwise a new all-air section is built.
     */
    private static LevelChunkSection canonicalAirSection(PalettedContainerFactory containerFactory, Holder<Biome> biome,
                                                         @Nullable LevelChunkSection candidate) {
        return CANONICAL_BY_BIOME.computeIfAbsent(biome, key -> {
            BiFunction<PalettedContainerFactory, Holder<Biome>, LevelChunkSection> override =
                canonicalFactoryOverride;
            if (override != null) return override.apply(containerFactory, key);
            LevelChunkSection section = candidate != null ? candidate
                : new LevelChunkSection(containerFactory.createForBlockStates(),
                    uniformBiomeContainer(containerFactory, key));
            metadata(section).mc3$markCanonicalShared();
            return section;
        });
    }

    /** Diagnostics: number of distinct canonical sections (one per biome). */
    public static int canonicalCount() {
        return CANONICAL_BY_BIOME.size();
    }
}
