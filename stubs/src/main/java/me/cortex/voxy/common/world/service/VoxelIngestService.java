/** Stand-in for Voxy's VoxelIngestService: keeps the last section and light ingested per section position (no LoD). */
package me.cortex.voxy.common.world.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;

public final class VoxelIngestService {
    /** What Voxy took in for one section. */
    public record Ingested(LevelChunkSection section, @Nullable DataLayer blockLight, @Nullable DataLayer skyLight) {
    }

    private static final Map<SectionPos, Ingested> INGESTED = new ConcurrentHashMap<>();

    private VoxelIngestService() {
    }

    /** Ingests a copy of the section with its light; this host keeps one world. */
    public static void rawIngest(Level level, LevelChunkSection section, int x, int y, int z,
            @Nullable DataLayer blockLight, @Nullable DataLayer skyLight) {
        INGESTED.put(SectionPos.of(x, y, z), new Ingested(section.copy(),
                blockLight == null ? null : blockLight.copy(), skyLight == null ? null : skyLight.copy()));
    }

    /** Host side: what was ingested, by section. */
    public static Map<SectionPos, Ingested> ingested() {
        return INGESTED;
    }
}
