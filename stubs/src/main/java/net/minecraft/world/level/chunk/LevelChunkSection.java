/** Stand-in for Minecraft's LevelChunkSection: 4096 block states and 4×4×4 biomes that round-trip through a buffer. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private int nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    public LevelChunkSection(PalettedContainerFactory containerFactory) {
        this(containerFactory.createForBlockStates(), containerFactory.createForBiomes());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState previous = states.getAndSetUnchecked(x, y, z, state);
        nonEmptyBlockCount += (state.isAir() ? 0 : 1) - (previous.isAir() ? 0 : 1);
        return previous;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    public LevelChunkSection copy() {
        return new LevelChunkSection(states.copy(), biomes.copy());
    }

    /**
     * The bodies are empty here, while in Minecraft acquire and release guard the block-state
     * container against other threads.
     */
    public void acquire() {
    }

    public void release() {
    }

    /**
     * No block count is written here, while Minecraft's section writes its non-empty block count
     * as a short ahead of the containers.
     */
    public void write(FriendlyByteBuf buffer) {
        states.write(buffer);
        biomes.write(buffer);
    }

    public void read(FriendlyByteBuf buffer) {
        states.read(buffer);
        biomes.read(buffer);
        recalcBlockCounts();
    }

    private void recalcBlockCounts() {
        nonEmptyBlockCount = 0;
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    if (!states.get(x, y, z).isAir()) nonEmptyBlockCount++;
    }
}
