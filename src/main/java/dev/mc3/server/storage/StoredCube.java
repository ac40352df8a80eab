package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A cube as stored: its section ({@code LevelChunkSection.write} bytes), block entities and light
 * (2048 bytes each, null when absent).
 */
public record StoredCube(CubePos position, byte[] sectionPayload, List<StoredBlockEntity> blockEntities,
        byte @Nullable [] skyLight, byte @Nullable [] blockLight) {
}
