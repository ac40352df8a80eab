/** Stand-in for Minecraft's Bootstrap: fills the built-in registries before the game starts. */
package net.minecraft.server;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class Bootstrap {
    private Bootstrap() {
    }

    public static void bootStrap() {
        if (Blocks.AIR == null || BlockEntityType.CHEST == null) throw new IllegalStateException("Registries did not bootstrap");
    }
}
