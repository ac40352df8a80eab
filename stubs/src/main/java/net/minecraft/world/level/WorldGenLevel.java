/** Stand-in for Minecraft's WorldGenLevel: the region a decoration step reads and writes. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface WorldGenLevel extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    BlockEntity getBlockEntity(BlockPos pos);

    void scheduleTick(BlockPos pos, Block block, int delay);

    /** Minecraft keeps this on the region's chunk: the block is to be updated once the chunk is full. */
    void markPosForPostprocessing(BlockPos pos);
}
