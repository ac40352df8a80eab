package dev.mc3.server;

import dev.mc3.server.storage.StoredBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Block entities of cubes in stored form. */
final class CubeBlockEntities {
    private CubeBlockEntities() {}

    /** The block entity at {@code localPosition} ({@code CubePos.packLocal}) with its type and data. */
    static StoredBlockEntity save(short localPosition, BlockEntity blockEntity, HolderLookup.Provider registries) {
        return new StoredBlockEntity(localPosition, BlockEntityType.getKey(blockEntity.getType()),
                blockEntity.saveWithoutMetadata(registries));
    }
}
