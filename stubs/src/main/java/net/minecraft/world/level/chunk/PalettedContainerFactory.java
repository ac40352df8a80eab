/** Stand-in for Minecraft's PalettedContainerFactory: makes block-state and biome containers; biome ids index its list. */
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PalettedContainerFactory {
    private final List<Holder<Biome>> biomes;

    /** The first biome is the default one. */
    public PalettedContainerFactory(List<Holder<Biome>> biomes) {
        this.biomes = List.copyOf(biomes);
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(16, Blocks.AIR.defaultBlockState(), Block::getId, Block::stateById);
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(4, biomes.getFirst(), biomes::indexOf, biomes::get);
    }
}
