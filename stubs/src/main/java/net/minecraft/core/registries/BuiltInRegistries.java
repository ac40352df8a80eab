/** Stand-in for Minecraft's BuiltInRegistries: the registries MC³ looks ids up in. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * Only three registries, unlike Minecraft's many.
 */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>();
    public static final Registry<Fluid> FLUID = new Registry<>();

    private BuiltInRegistries() {
    }
}
