/** Stand-in for Minecraft's BlockState: a block with its light emission and opacity. */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockState {
    private final Block block;
    private final int lightEmission;
    private final boolean opaque;

    public BlockState(Block block, int lightEmission, boolean opaque) {
        this.block = block;
        this.lightEmission = lightEmission;
        this.opaque = opaque;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        // Only Blocks.AIR counts as air here, while in Minecraft cave air and void air do as well.
        return block == Blocks.AIR;
    }

    public int getLightEmission() {
        return lightEmission;
    }

    public boolean canOcclude() {
        return opaque;
    }

    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
        return block instanceof EntityBlock entityBlock ? entityBlock.getTicker(level, this, type) : null;
    }
}
