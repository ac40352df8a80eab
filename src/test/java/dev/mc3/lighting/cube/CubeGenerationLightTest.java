/*
 * Tests light derived for a freshly generated cube. deriveSkyLight takes a cube position and a
 * lookup from band index to section, and must give full sky light in open cells and zero beneath a
 * block in the same column. It must give an empty result when a band it needs is null.
 * solveBlockLight takes the cube's section and a lookup of neighbour light arrays by face, and
 * spreads light from emitters and from neighbour faces, one level lower per step, stopping at
 * opaque blocks.
 */
package dev.mc3.lighting.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.junit.jupiter.api.Test;

class CubeGenerationLightTest {
    /**
     * A fresh all-air section built with its own one-biome container factory.
     */
    static LevelChunkSection section() {
        return new LevelChunkSection(new PalettedContainerFactory(List.of(Holder.direct(new Biome()))));
    }

    @Test
    void skyLightIsOpenUntilABlockCoversTheCell() {
        LevelChunkSection cube = section();
        LevelChunkSection above = section();
        cube.setBlockState(5, 10, 5, Blocks.GLASS.defaultBlockState());
        above.setBlockState(3, 15, 3, Blocks.STONE.defaultBlockState());
        DataLayer sky = new DataLayer(CubeGenerationLight.deriveSkyLight(CubePos.of(0, 0, 0),
                band -> band == 0 ? cube : band == 4 ? above : section()).orElseThrow());
        // Cell 0,0,0 is open and gets 15, and the glass cell keeps 15 while the cell under it gets
        // 0. Column 3,15,3 is shadowed by the stone four bands up and gets 0, while its neighbour
        // 4,15,3 stays at 15.
        assertEquals(List.of(15, 15, 0, 0, 15), List.of(sky.get(0, 0, 0), sky.get(5, 10, 5), sky.get(5, 9, 5),
                sky.get(3, 15, 3), sky.get(4, 15, 3)));
        // A null band 3 means the light cannot be derived, so the result is empty.
        assertTrue(CubeGenerationLight.deriveSkyLight(CubePos.of(0, 0, 0), band -> band == 3 ? null : cube).isEmpty());
    }

    @Test
    void blockLightSpreadsFromEmittersAndNeighbourFacesUntilOpaqueBlocks() {
        LevelChunkSection cube = section();
        cube.setBlockState(8, 8, 8, Blocks.TORCH.defaultBlockState());
        cube.setBlockState(8, 8, 10, Blocks.STONE.defaultBlockState());
        DataLayer upper = new DataLayer();
        upper.set(0, 0, 0, 15);
        DataLayer light = new DataLayer(CubeGenerationLight.solveBlockLight(CubePos.of(0, 0, 0), cube,
                face -> face == Direction.UP ? upper.getData() : null));
        // The torch cell has 14 and the cell above it 13, and the stone has 0. Cell 8,8,11 is
        // reached around the stone in five steps, so it gets 14 - 5 = 9. The 15 in the bottom
        // layer of the cube above gives 14 at 0,15,0 and 13 at 0,14,0.
        assertEquals(List.of(14, 13, 0, 9, 14, 13), List.of(light.get(8, 8, 8), light.get(8, 9, 8),
                light.get(8, 8, 10), light.get(8, 8, 11), light.get(0, 15, 0), light.get(0, 14, 0)));
    }
}
