package dev.mc3.compat.voxy;

import dev.mc3.api.cube.CubePos;

import me.cortex.voxy.common.world.service.VoxelIngestService;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;

/** Bridge into Voxy: hands cube sections and their light to Voxy's ingest. */
public final class VoxyCompat {
    private VoxyCompat() {}

    /** Ingests a cube sent for Voxy. */
    public static void onCubeApplied(ClientLevel level, CubePos pos, LevelChunkSection section,
            @Nullable DataLayer sky, @Nullable DataLayer block) {
        VoxelIngestService.rawIngest(level, section, pos.x(), pos.y(), pos.z(), block, sky);
    }

    /** Re-ingests a cube whose blocks changed. */
    public static void onCubeChanged(ClientLevel level, CubePos pos, LevelChunkSection section,
            @Nullable DataLayer sky, @Nullable DataLayer block, boolean becameNonEmpty) {
        onCubeApplied(level, pos, section, sky, block);
    }

    /** Re-ingests a cube whose light changed. */
    public static void onCubeLight(ClientLevel level, CubePos pos, LevelChunkSection section,
            @Nullable DataLayer sky, @Nullable DataLayer block) {
        onCubeApplied(level, pos, section, sky, block);
    }

    /** Inert: Voxy keeps its level of detail for a cube the client forgot. */
    public static void onCubeForgot(ClientLevel level, CubePos pos) {
    }
}
