/** Stand-in for Minecraft's BlockState: a block with its light emission and opacity. */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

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
        return block == Blocks.AIR;
    }

    public int getLightEmission() {
        return lightEmission;
    }

    public boolean canOcclude() {
        return opaque;
    }
}
