/** Stand-in for Minecraft's Block: one block state per block, numbered in creation order. */
package net.minecraft.world.level.block;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private static final List<BlockState> STATES = new CopyOnWriteArrayList<>();

    private final BlockState defaultState;
    private final int id;

    /** A block emitting {@code lightEmission} (0–15); an opaque block stops light and sky. */
    public Block(int lightEmission, boolean opaque) {
        this.defaultState = new BlockState(this, lightEmission, opaque);
        synchronized (STATES) {
            this.id = STATES.size();
            STATES.add(defaultState);
        }
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public static int getId(BlockState state) {
        return state == null ? 0 : state.getBlock().id;
    }

    public static BlockState stateById(int id) {
        return id >= 0 && id < STATES.size() ? STATES.get(id) : Blocks.AIR.defaultBlockState();
    }
}
