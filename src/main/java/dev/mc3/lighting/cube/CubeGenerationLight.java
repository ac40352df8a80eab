package dev.mc3.lighting.cube;

import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.core.Direction;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/** Light of a freshly generated cube, derived from its blocks without the engine's light engine. */
public final class CubeGenerationLight {
    /** The cube and the cubes above it whose blocks can shade it. */
    private static final int SKY_BAND = 5;

    private CubeGenerationLight() {}

    /** Block light of the cubes next to a generated cube. */
    @FunctionalInterface
    public interface NeighbourLight {
        /** The light of the cube across {@code face}, 2048 bytes; null when unknown. */
        byte @Nullable [] light(Direction face);
    }

    /**
     * Sky light of a cube from the band of {@code band(0)} (the cube) to {@code band(4)}: 15 where no block lies
     * above the cell within the band (which stops at the world's top), else 0. Empty when a band section is
     * missing.
     */
    public static Optional<byte[]> deriveSkyLight(CubePos position, IntFunction<LevelChunkSection> band) {
        int height = Math.min(SKY_BAND, CubePos.MAX - position.y() + 1);
        LevelChunkSection[] sections = new LevelChunkSection[height];
        for (int i = 0; i < height; i++) {
            sections[i] = band.apply(i);
            if (sections[i] == null) return Optional.empty();
        }
        DataLayer sky = new DataLayer();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                boolean covered = false;
                for (int i = height - 1; i >= 0; i--) {
                    for (int y = 15; y >= 0; y--) {
                        if (i == 0 && !covered) sky.set(x, y, z, 15);
                        covered |= !sections[i].getBlockState(x, y, z).isAir();
                    }
                }
            }
        }
        return Optional.of(sky.getData());
    }

    public static byte[] emptyBlockLight() {
        return new byte[DataLayer.SIZE];
    }

    /**
     * Block light from the cube's light-emitting blocks and its neighbours' faces, one level less per step,
     * never into a block that stops light.
     */
    public static byte[] solveBlockLight(CubePos position, LevelChunkSection section, NeighbourLight neighbours) {
        DataLayer light = new DataLayer();
        IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
        for (int index = 0; index < 4096; index++) {
            raise(light, queue, index, section.getBlockState(index & 15, index >> 8, index >> 4 & 15)
                    .getLightEmission());
        }
        for (Direction face : Direction.values()) {
            byte[] data = neighbours.light(face);
            if (data == null) continue;
            DataLayer neighbour = new DataLayer(data);
            for (int index = 0; index < 4096; index++) {
                int x = (index & 15) + face.getStepX();
                int y = (index >> 8) + face.getStepY();
                int z = (index >> 4 & 15) + face.getStepZ();
                if ((x | y | z) >>> 4 == 0 || opaque(section, index)) continue;
                raise(light, queue, index, neighbour.get(x & 15, y & 15, z & 15) - 1);
            }
        }
        while (!queue.isEmpty()) {
            int index = queue.dequeueInt();
            int level = light.get(index & 15, index >> 8, index >> 4 & 15) - 1;
            for (Direction face : Direction.values()) {
                int x = (index & 15) + face.getStepX();
                int y = (index >> 8) + face.getStepY();
                int z = (index >> 4 & 15) + face.getStepZ();
                int next = y << 8 | z << 4 | x;
                if ((x | y | z) >>> 4 == 0 && !opaque(section, next)) raise(light, queue, next, level);
            }
        }
        return light.getData();
    }

    private static boolean opaque(LevelChunkSection section, int index) {
        return section.getBlockState(index & 15, index >> 8, index >> 4 & 15).canOcclude();
    }

    private static void raise(DataLayer light, IntArrayFIFOQueue queue, int index, int level) {
        int x = index & 15;
        int y = index >> 8;
        int z = index >> 4 & 15;
        if (level > light.get(x, y, z)) {
            light.set(x, y, z, level);
            queue.enqueue(index);
        }
    }
}
