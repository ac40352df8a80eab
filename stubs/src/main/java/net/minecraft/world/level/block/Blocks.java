/** Stand-in for Minecraft's Blocks: the blocks MC³'s code and the stand-ins use, registered by name. */
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only seven of Minecraft's blocks are defined here.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(0, false));
    public static final Block STONE = register("stone", new Block(0, true));
    public static final Block BEDROCK = register("bedrock", new Block(0, true));
    public static final Block DIRT = register("dirt", new Block(0, true));
    public static final Block GLASS = register("glass", new Block(0, false));
    public static final Block TORCH = register("torch", new Block(14, false));
    public static final Block CHEST = register("chest", new ChestBlock());

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name), block);
    }
}
