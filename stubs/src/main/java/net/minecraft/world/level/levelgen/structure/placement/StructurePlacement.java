/** Stand-in for Minecraft's StructurePlacement: structure chunks on a grid of the spacing, shifted by the seed and salt. */
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public record StructurePlacement(int spacing, int salt) {
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        long shift = state.getLevelSeed() + salt;
        return Math.floorMod(chunkX + shift, spacing) == 0 && Math.floorMod(chunkZ + shift, spacing) == 0;
    }
}
