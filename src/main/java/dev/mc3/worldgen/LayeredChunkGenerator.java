package dev.mc3.worldgen;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.jetbrains.annotations.Nullable;

/** A cubic world's generator: a stack of layers, each filled by its own engine generator. */
public final class LayeredChunkGenerator {
    /** Cubes per terrain batch. */
    private static final int TERRAIN_BATCH = 4;

    private final List<Layer> layers;
    private final PalettedContainerFactory containerFactory;

    public LayeredChunkGenerator(List<Layer> layers, PalettedContainerFactory containerFactory) {
        this.layers = List.copyOf(layers);
        this.containerFactory = containerFactory;
    }

    /** A cube's section after noise and carving. */
    public record GeneratedNoiseCube(CubePos position, LevelChunkSection section) {}

    /** A fully generated cube; {@code layerIndex} is -1 for a cube outside every layer. */
    public record GeneratedFullCube(CubePos position, int layerIndex, LevelChunkSection section,
            ShortList postProcessing, byte @Nullable [] skyLight, byte[] blockLight,
            List<StoredBlockEntity> blockEntities, List<StoredTick> blockTicks, List<StoredTick> fluidTicks,
            ChunkStatus status) {}

    public List<Layer> layers() {
        return layers;
    }

    /** Indices of the layers whose section range holds the cube's Y. */
    public List<Integer> layerIndicesForCube(CubePos position) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            if (position.y() >= layer.minSectionY() && position.y() <= layer.maxSectionY()) indices.add(i);
        }
        return indices;
    }

    /** Lowest cube Y of the terrain batch holding {@code cubeY}. */
    public static int terrainBatchMinCubeY(int cubeY) {
        return Math.floorDiv(cubeY, TERRAIN_BATCH) * TERRAIN_BATCH;
    }

    /**
     * Noise and carving for the four cubes of the batch holding {@code position}, bottom up; a cube outside
     * every layer is all air.
     */
    public CompletableFuture<List<GeneratedNoiseCube>> fillCubeBatchThroughCarvers(Blender blender,
            RandomState randomState, StructureManager structures, CubePos position, long biomeZoomSeed,
            long worldSeed) {
        int minCubeY = terrainBatchMinCubeY(position.y());
        List<GeneratedNoiseCube> cubes = new ArrayList<>(TERRAIN_BATCH);
        for (int y = minCubeY; y < minCubeY + TERRAIN_BATCH; y++) {
            CubePos cube = CubePos.of(position.x(), y, position.z());
            List<Integer> indices = layerIndicesForCube(cube);
            cubes.add(indices.isEmpty() ? emptyFullGap(cube, randomState) : new GeneratedNoiseCube(cube,
                    layers.get(indices.getFirst()).generator().fillSection(y, containerFactory)));
        }
        return CompletableFuture.completedFuture(cubes);
    }

    /** A cube outside every layer: all air. */
    public GeneratedNoiseCube emptyFullGap(CubePos position, RandomState randomState) {
        return new GeneratedNoiseCube(position, new LevelChunkSection(containerFactory));
    }
}
