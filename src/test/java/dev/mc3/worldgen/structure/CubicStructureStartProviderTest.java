/*
 * Drives CubicStructureStartProvider over a two-layer LayeredChunkGenerator to check which
 * structure starts a column gets, where they land in the cube grid, how they are found by area,
 * and how the column cache evicts. Each test builds its own provider from a list of structure sets
 * and a column cap, so tests share only the static generator and structure holders.
 */
package dev.mc3.worldgen.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureSet.StructureSelectionEntry;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.junit.jupiter.api.Test;

class CubicStructureStartProviderTest {
    /** Layer 0 holds blocks 0..63 with its surface at 32; layer 1 holds 128..191 with its surface at 150. */
    private static final LayeredChunkGenerator GENERATOR = new LayeredChunkGenerator(List.of(layer(0, 3, 32),
            layer(8, 11, 150)), new PalettedContainerFactory(List.of(Holder.direct(new Biome()))));
    private static final Holder<Structure> HUT = structure("hut", 8, 8, 8);
    private static final Holder<Structure> TOWER = structure("tower", 40, 40, 40);

    private static Layer layer(int min, int max, int surfaceY) {
        return new Layer(min, max, new NoiseBasedChunkGenerator(surfaceY, SurfaceRules.state(Blocks.STONE.defaultBlockState())));
    }

    private static Holder<Structure> structure(String name, int x, int y, int z) {
        return new Holder.Reference<>(Identifier.parse("test:" + name), new Structure(x, y, z));
    }

    private static Holder<StructureSet> set(int spacing, StructureSelectionEntry... entries) {
        return salted(spacing, 0, entries);
    }

    private static Holder<StructureSet> salted(int spacing, int salt, StructureSelectionEntry... entries) {
        return Holder.direct(new StructureSet(List.of(entries), new StructurePlacement(spacing, salt)));
    }

    private static CubicStructureStartProvider provider(int maxColumns, List<Holder<StructureSet>> sets) {
        return new CubicStructureStartProvider(GENERATOR, RegistryAccess.EMPTY,
                new ChunkGeneratorStructureState(new RandomState(), sets, 0L), null,
                ResourceKey.create(Identifier.parse("dimension"), Identifier.parse("overworld")), maxColumns);
    }

    @Test
    void startsForColumnFollowPlacementLayersWeightsAndEarlierSets() {
        // Four sets at spacing 4: hut, tower, a weighted pair, and hut again under salt 4.
        CubicStructureStartProvider provider = provider(4096, List.of(
                set(4, new StructureSelectionEntry(HUT, 1)),
                set(4, new StructureSelectionEntry(TOWER, 1)),
                set(4, new StructureSelectionEntry(structure("void", 0, 0, 0), 1000),
                        new StructureSelectionEntry(structure("well", 4, 4, 4), 1)),
                salted(4, 4, new StructureSelectionEntry(HUT, 1))));
        List<CubicStructureStart<CubicStructureStartProvider.StructureSnapshot>> starts =
                provider.startsForColumn(new ChunkPos(4, 0));
        // The zero-size void entry outweighs well 1000 to 1, yet well is what the column gets, and
        // the salted hut set adds no second hut.
        assertEquals(List.of("test:hut", "test:tower", "test:well"),
                starts.stream().map(start -> start.key().structure().toString()).toList());
        // Cube (4, 2, 0): column 4, and layer 0's surface at block 32 lies in cube Y 2, blocks
        // 32..47.
        assertEquals(new CubicStructureKey(Identifier.parse("test:hut"), new LayerKey(0, 3), CubePos.of(4, 2, 0)),
                starts.get(0).key());
        assertEquals(new LayerKey(8, 11), starts.get(1).key().layer());
        // Tower sits in layer 1 from its surface at 150; 40 blocks a side gives x 64..103 from
        // column 4's block 64, y 150..189, z 0..39.
        assertEquals(new CubicStructureBounds(64, 150, 0, 103, 189, 39), starts.get(1).bounds());
        // With spacing 4, the neighbouring column 5 gets no starts.
        assertEquals(List.of(), provider.startsForColumn(new ChunkPos(5, 0)));

        // A second call for column 4 returns the cached start object; the three known starts all
        // come from column 4.
        assertSame(starts.get(0), provider.startsForColumn(new ChunkPos(4, 0)).get(0));
        assertEquals(8, provider.knownResolutionCount());
        assertEquals(3, provider.knownStartCount());
        // Column 1,875,000 begins at block 30,000,000 (times 16), past the world's last block
        // 29,999,999, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> provider.startsForColumn(new ChunkPos(1_875_000, 0)));
    }

    @Test
    void startsIntersectingFindReachingStartsOnceInKeyOrder() {
        CubicStructureStartProvider provider = provider(4096,
                List.of(set(4, new StructureSelectionEntry(structure("wide", 40, 8, 40), 1)),
                        set(4, new StructureSelectionEntry(TOWER, 1))));
        // Cube Y 0..11 spans both layers. The results fit starts at column 0: 40 blocks cover
        // 0..39, reaching column 2 (32..47) but not column 3 (48..63). Each start comes once,
        // ordered by key, so tower precedes wide.
        var found = provider.startsIntersecting(new ChunkPos(2, 2), 0, 11);
        assertEquals(List.of("test:tower", "test:wide"),
                found.stream().map(start -> start.key().structure().toString()).toList());
        assertEquals(List.of(), provider.startsIntersecting(new ChunkPos(3, 3), 0, 11));
        // A range whose min exceeds its max is refused, as is a top cube far past the world limit.
        assertThrows(IllegalArgumentException.class, () -> provider.startsIntersecting(new ChunkPos(0, 0), 5, 4));
        assertThrows(IllegalArgumentException.class, () -> provider.startsIntersecting(new ChunkPos(0, 0), 0, 1_875_000));

        var start = found.getFirst();
        // freshCopy builds an equal but separate start; a provider that never produced this start
        // rejects it.
        assertEquals(start.payload().start(), provider.freshCopy(start));
        assertNotSame(start.payload().start(), provider.freshCopy(start));
        CubicStructureStartProvider other = provider(4096, List.of());
        assertThrows(IllegalStateException.class, () -> other.freshCopy(start));
    }

    @Test
    void leastRecentlyUsedColumnsLeaveTheCacheAndTheIndex() {
        // 289 columns is the smallest cap accepted.
        assertThrows(IllegalArgumentException.class, () -> provider(288, List.of()));
        // Spacing 1 puts a hut in every column, so each cached column owns one start.
        CubicStructureStartProvider provider = provider(289, List.of(set(1, new StructureSelectionEntry(HUT, 1))));
        var first = provider.startsForColumn(new ChunkPos(0, 0)).getFirst();
        var second = provider.startsForColumn(new ChunkPos(1, 0)).getFirst();
        // Columns 0 through 288 fill the cache; asking for column 0 again makes column 1 the least
        // recently used, and column 289 evicts it.
        for (int x = 2; x < 289; x++) provider.startsForColumn(new ChunkPos(x, 0));
        provider.startsForColumn(new ChunkPos(0, 0));
        provider.startsForColumn(new ChunkPos(289, 0));
        // Counts stay at the cap, and the evicted column's start leaves the index too.
        assertEquals(289, provider.knownColumnCount());
        assertEquals(289, provider.knownStartCount());
        assertSame(first, provider.startsForColumn(new ChunkPos(0, 0)).getFirst());
        // Column 1 is computed afresh, so its start is a new object.
        assertNotSame(second, provider.startsForColumn(new ChunkPos(1, 0)).getFirst());
    }

    @Test
    void boundsAreClippedToTheCubicWorld() {
        // The cubic world runs from -30,000,000 to 29,999,999, Y included, so this box is cut at
        // x's far side and y's low side.
        assertEquals(new CubicStructureBounds(29_999_990, -30_000_000, 0, 29_999_999, 10, 10),
                CubicStructureBounds.fromClippedToWorld(new BoundingBox(29_999_990, -40_000_000, 0, 30_000_020, 10, 10))
                        .orElseThrow());
        // A box beginning at 30,000,000 lies wholly outside and yields empty.
        assertTrue(CubicStructureBounds.fromClippedToWorld(new BoundingBox(30_000_000, 0, 0, 30_000_100, 10, 10))
                .isEmpty());
    }
}
