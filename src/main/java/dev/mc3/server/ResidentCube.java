package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * A cube loaded in a server level: its section, block light and block entities by packed local position
 * ({@link CubePos#packLocal}), and the runtime that binds those block entities into the level.
 */
final class ResidentCube {
    private final CubePos position;
    private final LevelChunkSection section;
    private final byte @Nullable [] blockLight;
    private final Map<Short, BlockEntity> blockEntities;
    private final CubeBlockEntityRuntime blockEntityRuntime = new CubeBlockEntityRuntime(this);

    /** {@code blockEntities} is the cube's own map, kept as given. */
    ResidentCube(CubePos position, LevelChunkSection section, byte @Nullable [] blockLight,
            Map<Short, BlockEntity> blockEntities) {
        this.position = position;
        this.section = section;
        this.blockLight = blockLight;
        this.blockEntities = blockEntities;
    }

    CubePos position() {
        return position;
    }

    CubeBlockEntityRuntime blockEntityRuntime() {
        return blockEntityRuntime;
    }

    /** The state at {@code packedLocal} while {@code blockEntity} is the one held there, else null. */
    @Nullable BlockState blockEntityTickerState(short packedLocal, BlockEntity blockEntity) {
        if (blockEntities.get(packedLocal) != blockEntity) return null;
        return section.getBlockState(packedLocal & 0xF, packedLocal >> 8 & 0xF, packedLocal >> 4 & 0xF);
    }

    /** A copy of the cube's block light, null when it has none. */
    byte @Nullable [] blockLightSnapshot() {
        return blockLight == null ? null : blockLight.clone();
    }
}
