package dev.mc3.worldgen;

import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ScheduledTick;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the engine's decoration over a 3x3 tile of columns and a span of cube Ys, on copies of the pristine
 * terrain with a one-cube halo above and below, and harvests what each column's span ends up with.
 */
public final class CubeDecorationKernel {
    /** The structures the engine's decoration sees in a region. */
    @FunctionalInterface
    public interface StructureManagerFactory {
        StructureManager forRegion(WorldGenLevel region);
    }

    /**
     * What one column's span holds after decoration: sections per cube Y (the span, and the window with its
     * halo), block entities and pending block-entity tags, ticks and entities in the span, post-processing per
     * cube Y in Minecraft's packing, the writes of this column's decoration that fell outside the window, and
     * the number of sections copied for the column.
     */
    public record DecoratedCubeSpan(ChunkPos column, int minCubeY, int maxCubeY,
            Map<Integer, LevelChunkSection> sections, Map<Integer, LevelChunkSection> windowSections,
            Map<BlockPos, BlockEntity> blockEntities, Map<BlockPos, CompoundTag> blockEntityNbts,
            List<ScheduledTick<Block>> blockTicks, List<ScheduledTick<Fluid>> fluidTicks, List<Entity> entities,
            Map<Integer, short[]> postProcessing, List<CubeWorldGenRegion.SwallowedWrite> swallowedWrites,
            int sectionCopies) {}

    private final LayeredChunkGenerator generator;
    private final CubeWorldGenRegion.TerrainSource terrain;
    private final StructureManagerFactory structureManagers;

    /** The registries, noise state, seed, containers and level are the engine's; its stand-in needs none. */
    public CubeDecorationKernel(LayeredChunkGenerator generator, RegistryAccess registries,
            CubeWorldGenRegion.TerrainSource terrain, StructureManagerFactory structureManagers,
            RandomState randomState, long worldSeed, PalettedContainerFactory containerFactory,
            @Nullable ServerLevel level) {
        this.generator = generator;
        this.terrain = terrain;
        this.structureManagers = structureManagers;
    }

    /** Decorates the in-bounds {@code columns} of the tile around {@code anchor} over {@code minCubeY..maxCubeY}. */
    public Map<ChunkPos, DecoratedCubeSpan> decorateGroup(ChunkPos anchor, List<ChunkPos> columns, int minCubeY,
            int maxCubeY) {
        int windowMin = Math.max(CubePos.MIN, minCubeY - 1);
        int windowMax = Math.min(CubePos.MAX, maxCubeY + 1);
        List<ChunkPos> inBounds = columns.stream()
                .filter(column -> CubePos.isInBounds(column.x(), minCubeY, column.z())).toList();
        Map<Long, LevelChunkSection> window = new HashMap<>();
        for (ChunkPos column : inBounds) {
            for (int y = windowMin; y <= windowMax; y++) {
                window.put(SectionPos.asLong(column.x(), y, column.z()),
                        terrain.section(column.x(), column.z(), y).copy());
            }
        }
        CubeWorldGenRegion region = new CubeWorldGenRegion(window, windowMin, windowMax - windowMin + 1);
        StructureManager structures = structureManagers.forRegion(region);
        Map<ChunkPos, List<CubeWorldGenRegion.SwallowedWrite>> swallowed = new HashMap<>();
        for (ChunkPos column : inBounds) {
            int before = region.swallowedWrites.size();
            TreeSet<Integer> layers = new TreeSet<>();
            for (int y = minCubeY; y <= maxCubeY; y++) {
                layers.addAll(generator.layerIndicesForCube(CubePos.of(column.x(), y, column.z())));
            }
            for (int index : layers) {
                generator.layers().get(index).generator().applyBiomeDecoration(region, column, structures);
            }
            swallowed.put(column, List.copyOf(region.swallowedWrites.subList(before, region.swallowedWrites.size())));
        }
        Map<ChunkPos, DecoratedCubeSpan> spans = new LinkedHashMap<>();
        for (ChunkPos column : inBounds) {
            Predicate<BlockPos> inSpan = pos -> pos.getX() >> 4 == column.x() && pos.getZ() >> 4 == column.z()
                    && pos.getY() >> 4 >= minCubeY && pos.getY() >> 4 <= maxCubeY;
            Map<Integer, LevelChunkSection> sections = new HashMap<>();
            Map<Integer, LevelChunkSection> windowSections = new HashMap<>();
            Map<Integer, short[]> postProcessing = new HashMap<>();
            for (int y = windowMin; y <= windowMax; y++) {
                long key = SectionPos.asLong(column.x(), y, column.z());
                windowSections.put(y, window.get(key));
                if (y < minCubeY || y > maxCubeY) continue;
                sections.put(y, window.get(key));
                ShortArrayList marked = region.postProcessing.get(key);
                if (marked != null) postProcessing.put(y, marked.toShortArray());
            }
            spans.put(column, new DecoratedCubeSpan(column, minCubeY, maxCubeY, sections, windowSections,
                    within(region.blockEntities, inSpan), within(region.blockEntityNbts, inSpan),
                    region.blockTicks.stream().filter(tick -> inSpan.test(tick.pos())).toList(), List.of(),
                    List.of(), postProcessing, swallowed.get(column), windowMax - windowMin + 1));
        }
        return spans;
    }

    private static <T> Map<BlockPos, T> within(Map<BlockPos, T> values, Predicate<BlockPos> inSpan) {
        Map<BlockPos, T> result = new LinkedHashMap<>();
        values.forEach((pos, value) -> {
            if (inSpan.test(pos)) result.put(pos, value);
        });
        return result;
    }
}
