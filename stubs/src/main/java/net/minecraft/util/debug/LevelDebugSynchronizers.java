/** Stand-in for Minecraft's LevelDebugSynchronizers: the block entities a level's debug views follow, by position. */
package net.minecraft.util.debug;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelDebugSynchronizers {
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public void registerBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void dropBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    /** The followed block entities. */
    public Map<BlockPos, BlockEntity> blockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }
}
