/*
 * Tests generating full-status cubes, one at a time or in groups: terrain from a layered noise
 * generator, decoration, sky and block light, block entities, scheduled ticks and post-processing
 * marks. It also covers the pristine terrain cache and two conversion helpers. inputs() builds a
 * new cubic level, registers one resident cube with stored block light, and wires a single-layer
 * generator. Its structure-manager function counts calls in passes, and the group stash is shared
 * by every inputs() call within one test.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.CubeDecorationKernel.DecoratedCubeSpan;
import dev.mc3.worldgen.DecorationStrategy;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.LayeredChunkGenerator.GeneratedFullCube;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.ticks.TickPriority;

import org.junit.jupiter.api.Test;

class PerCubeFullAssemblyTest {
    /**
     * One factory over a single directly held biome, shared by every section these tests build.
     */
    static final PalettedContainerFactory FACTORY = new PalettedContainerFactory(List.of(Holder.direct(new Biome())));
    static final Identifier CHEST = Identifier.parse("minecraft:chest");
    final AtomicInteger passes = new AtomicInteger();
    final PerCubeFullAssembly.DecorationGroupStash stash = new PerCubeFullAssembly.DecorationGroupStash();

    /**
     * One layer, sections 0..7: stone up to {@code surfaceY}, dirt on top, bedrock below in its raw rule. The
     * cubic level's repository holds cube 1/2/0, with block light 12 at 0/12/3 on its west face.
     */
    PerCubeFullAssembly.Inputs inputs(DecorationStrategy strategy, int surfaceY) {
        ServerLevel level = new ServerLevel(new MinecraftServer(), null, 0, 600);
        // Loading registers the level, so getIfPresentOrNull returns a repository for it on the
        // next line.
        LevelCubeRepository.onLevelLoad(level);
        LevelCubeRepository residents = LevelCubeRepository.getIfPresentOrNull(level);
        DataLayer light = new DataLayer();
        // Block light 12 at local 0/12/3 of resident cube 1/2/0, on the face next to cube 0/2/0,
        // which the tests generate.
        light.set(0, 12, 3, 12);
        residents.add(new ResidentCube(CubePos.of(1, 2, 0), new LevelChunkSection(FACTORY), light.getData(), Map.of()));
        Layer layer = new Layer(0, 7, new NoiseBasedChunkGenerator(surfaceY, SurfaceRules.sequence(
                SurfaceRules.ifTrue(SurfaceRules.ON_FLOOR, SurfaceRules.state(Blocks.DIRT.defaultBlockState())),
                SurfaceRules.state(Blocks.BEDROCK.defaultBlockState()))));
        // The tick the test expects at 102 sits two past the 100 this supplier returns.
        return new PerCubeFullAssembly.Inputs(level, new LayeredChunkGenerator(List.of(layer), FACTORY),
                new RandomState(), new StructureManager(), 0, 0, FACTORY, RegistryAccess.EMPTY, region -> {
                    passes.incrementAndGet();
                    return new StructureManager();
                }, residents, true, () -> 100, new PristineTerrainCache(64), stash, strategy);
    }

    @Test
    void generatesTerrainAndGapCubes() {
        // With the surface at 40, cube y 2 spans blocks 32 to 47. Local y 7 (block 39) is the dirt
        // top, local y 8 and above gets sky 15, and local y 6 is dark.
        GeneratedFullCube cube = PerCubeFullAssembly.generate(inputs(DecorationStrategy.HALO, 40), CubePos.of(0, 2, 0));
        LevelChunkSection section = cube.section();
        assertSame(Blocks.STONE, section.getBlockState(0, 0, 0).getBlock());
        assertSame(Blocks.DIRT, section.getBlockState(0, 7, 0).getBlock());
        assertSame(Blocks.TORCH, section.getBlockState(8, 8, 8).getBlock());
        DataLayer sky = new DataLayer(cube.skyLight());
        assertEquals(List.of(15, 0), List.of(sky.get(0, 8, 0), sky.get(0, 6, 0)));
        DataLayer block = new DataLayer(cube.blockLight());
        // Block light is 13 one block above the torch at 8/8/8, and 11 at 15/12/3, one less than
        // the 12 stored across the face in the resident neighbour.
        assertEquals(List.of(13, 11), List.of(block.get(8, 9, 8), block.get(15, 12, 3)));
        assertEquals(List.of(new StoredBlockEntity(CubePos.packLocal(9, 8, 8), CHEST, new CompoundTag())),
                cube.blockEntities());
        assertEquals(List.of(StoredTick.of(Identifier.parse("minecraft:torch"), 8, 8, 8, 102, TickPriority.NORMAL, 0)),
                cube.blockTicks());
        assertEquals(ShortList.of(CubePos.packLocal(8, 8, 8)), cube.postProcessing());
        assertEquals(List.of(0, ChunkStatus.FULL), List.of(cube.layerIndex(), cube.status()));

        // Cube y 20 lies outside the layer, so it is a gap cube: layer index -1, all air and full
        // sky, yet still at FULL status.
        GeneratedFullCube gap = PerCubeFullAssembly.generate(inputs(DecorationStrategy.HALO, 40), CubePos.of(0, 20, 0));
        assertEquals(List.of(-1, ChunkStatus.FULL), List.of(gap.layerIndex(), gap.status()));
        assertTrue(gap.section().hasOnlyAir());
        assertEquals(15, new DataLayer(gap.skyLight()).get(0, 0, 0));
    }

    @Test
    void groupsShareOneDecorationPassAndRefuseOtherStrategies() {
        assertThrows(IllegalStateException.class,
                () -> PerCubeFullAssembly.generateGroup(inputs(DecorationStrategy.HALO, 40), CubePos.of(0, 2, 0)));
        Map<CubePos, GeneratedFullCube> group =
                PerCubeFullAssembly.generateGroup(inputs(DecorationStrategy.BATCH_GROUP, 40), CubePos.of(2, 1, 0));
        assertEquals(27, group.size());
        assertTrue(group.containsKey(CubePos.of(0, 0, 2)) && group.containsKey(CubePos.of(2, 2, 2)));
        assertSame(Blocks.TORCH, group.get(CubePos.of(1, 2, 1)).section().getBlockState(8, 8, 8).getBlock());
        PerCubeFullAssembly.generate(inputs(DecorationStrategy.BATCH_GROUP, 40), CubePos.of(0, 1, 0));
        assertEquals(1, passes.get());
    }

    @Test
    void logsWritesOutsideTheWindow() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            PerCubeFullAssembly.generate(inputs(DecorationStrategy.HALO, 64), CubePos.of(0, 2, 0));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("dropped 2 out-of-window writes (first at " + new BlockPos(8, 64, 8)));
    }

    @Test
    void unknownBlockEntityTagsBecomeFreshBlockEntitiesOrAreDropped() {
        LevelChunkSection section = new LevelChunkSection(FACTORY);
        section.setBlockState(1, 0, 0, Blocks.CHEST.defaultBlockState());
        Map<BlockPos, CompoundTag> tags = new LinkedHashMap<>();
        for (String id : List.of("DUMMY", "DUMMY", "minecraft:chest")) {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", id);
            // Map sizes 0, 1 and 2 give x values 1, 2 and 3, matching each key's x.
            tag.putInt("x", tags.size() + 1);
            tags.put(new BlockPos(tags.size() + 1, 0, 0), tag);
        }
        tags.get(new BlockPos(3, 0, 0)).putString("LootTable", "a");
        CompoundTag kept = new CompoundTag();
        kept.putString("LootTable", "a");
        DecoratedCubeSpan span = new DecoratedCubeSpan(new ChunkPos(0, 0), 0, 0, Map.of(), Map.of(0, section),
                Map.of(), tags, List.of(), List.of(), List.of(), Map.of(), List.of(), 3);
        assertEquals(List.of(new StoredBlockEntity(CubePos.packLocal(1, 0, 0), CHEST, new CompoundTag()),
                new StoredBlockEntity(CubePos.packLocal(3, 0, 0), CHEST, kept)),
                PerCubeFullAssembly.blockEntities(span, RegistryAccess.EMPTY));
    }

    @Test
    void terrainCacheGeneratesEachBatchOnceWithinItsBound() {
        PristineTerrainCache cache = new PristineTerrainCache(4);
        AtomicInteger generations = new AtomicInteger();
        List<LevelChunkSection> batch = List.of(new LevelChunkSection(FACTORY), new LevelChunkSection(FACTORY),
                new LevelChunkSection(FACTORY), new LevelChunkSection(FACTORY));
        Supplier<CompletableFuture<List<LevelChunkSection>>> generate = () -> {
            generations.incrementAndGet();
            return CompletableFuture.completedFuture(batch);
        };
        long[] first = {1, 2, 3, 4};
        for (long key : first) assertSame(batch.get((int) key - 1), cache.sectionBatch(key, first, generate));
        cache.sectionBatch(5, new long[] {5, 6, 7, 8}, generate);
        cache.sectionBatch(1, first, generate);
        assertEquals(3, generations.get());
    }

    @Test
    void postProcessingMovesToCubeLocalPacking() {
        // 1 | 2 << 4 | 3 << 8 is 0x321, carrying 1, 2 and 3 in successive four-bit fields;
        // converted, it must equal packLocal(1, 2, 3).
        assertEquals(CubePos.packLocal(1, 2, 3), DeferredLayerSlices.cubeLocalPostProcessing((short) (1 | 2 << 4 | 3 << 8)));
    }
}
