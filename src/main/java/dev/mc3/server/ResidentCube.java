package dev.mc3.server;

import net.minecraft.world.level.chunk.DataLayer;

import org.jetbrains.annotations.Nullable;

/** A cube loaded in a server level; here, only its block light. */
final class ResidentCube {
    private final @Nullable DataLayer blockLight;

    ResidentCube(@Nullable DataLayer blockLight) {
        this.blockLight = blockLight;
    }

    /** A copy of the cube's block light; null when it has none. */
    byte @Nullable [] blockLightSnapshot() {
        return blockLight == null ? null : blockLight.getData().clone();
    }
}
