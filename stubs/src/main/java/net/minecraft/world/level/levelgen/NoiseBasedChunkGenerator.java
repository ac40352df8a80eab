/** Stand-in for Minecraft's NoiseBasedChunkGenerator: noise fill and carving give stone below a surface height,
 * topped by what the surface rule picks, and air above; decoration puts a torch (with a block tick and a
 * post-processing mark) and a chest on the highest solid block of the column's centre.
 */
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

public class NoiseBasedChunkGenerator {
    private final int surfaceY;
    private final SurfaceRules.RuleSource surfaceRule;

    /** Terrain is solid below block Y {@code surfaceY}. */
    public NoiseBasedChunkGenerator(int surfaceY, SurfaceRules.RuleSource surfaceRule) {
        this.surfaceY = surfaceY;
        this.surfaceRule = surfaceRule;
    }

    public int surfaceY() {
        return surfaceY;
    }

    public SurfaceRules.RuleSource surfaceRule() {
        return surfaceRule;
    }

    /** The section at {@code sectionY} after noise, surface and carvers. */
    public LevelChunkSection fillSection(int sectionY, PalettedContainerFactory containerFactory) {
        LevelChunkSection section = new LevelChunkSection(containerFactory);
        for (int y = 0; y < 16; y++) {
            int depth = surfaceY - 1 - (sectionY * 16 + y);
            if (depth < 0) continue;
            BlockState surface = surfaceRule.tryApply(depth);
            BlockState state = surface != null ? surface : Blocks.STONE.defaultBlockState();
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) section.setBlockState(x, y, z, state);
        }
        return section;
    }

    /**
     * The structure manager is ignored here; Minecraft's places the structure starts' pieces as
     * well as the biome's features.
     */
    public void applyBiomeDecoration(WorldGenLevel region, ChunkPos column, StructureManager structures) {
        int x = column.x() * 16 + 8;
        int z = column.z() * 16 + 8;
        for (int y = (region.getMaxSectionY() + 1) * 16 - 1; y >= region.getMinSectionY() * 16; y--) {
            if (region.getBlockState(new BlockPos(x, y, z)).canOcclude()) {
                BlockPos torch = new BlockPos(x, y + 1, z);
                region.setBlock(torch, Blocks.TORCH.defaultBlockState(), 3);
                region.scheduleTick(torch, Blocks.TORCH, 2);
                region.markPosForPostprocessing(torch);
                BlockPos chest = new BlockPos(x + 1, y + 1, z);
                region.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
                region.getBlockEntity(chest); // as a loot-chest feature does, to set its loot table
                return;
            }
        }
    }
}
