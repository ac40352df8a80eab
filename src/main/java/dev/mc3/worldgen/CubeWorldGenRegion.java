/*
 * Serves block reads and writes from a caller-supplied map of sections keyed by packed section
 * position, and changes those section objects in place. A read finds the section that holds the
 * block and gives air when the map has no such section. A write to a present section updates it
 * and resets the block-entity bookkeeping at that position; a write with no section is only
 * recorded. Tags, lazily built block entities, scheduled ticks, post-processing marks and recorded
 * writes gather in package-visible collections for the caller to read after the pass.
 */
package dev.mc3.worldgen;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

/**
 * The window of sections a decoration pass writes into, keyed by section position, with what the pass leaves
 * besides blocks. As in Minecraft's generation region, a block with a block entity gets a {@code DUMMY}
 * block-entity tag, turned into a block entity when first asked for. Writes outside the window are kept aside.
 */
public final class CubeWorldGenRegion implements WorldGenLevel {
    /** Pristine terrain by column and section Y. */
    @FunctionalInterface
    public interface TerrainSource {
        LevelChunkSection section(int chunkX, int chunkZ, int sectionY);
    }

    /** A write that fell outside the window. */
    public record SwallowedWrite(BlockPos pos, BlockState state) {}

    /**
     * The caller's map is stored as given, so setBlock changes the caller's LevelChunkSection
     * objects, not copies. Which keys are present is the only bound on reads and writes.
     */
    private final Map<Long, LevelChunkSection> sections;
    /**
     * Only returned by getMinSectionY and getSectionsCount, like sectionsCount; neither is checked
     * against the keys of sections.
     */
    private final int minSectionY;
    private final int sectionsCount;
    /**
     * Holds one DUMMY tag per position where setBlock last placed an EntityBlock, under an
     * immutable key.
     */
    final Map<BlockPos, CompoundTag> blockEntityNbts = new LinkedHashMap<>();
    /**
     * Filled only by getBlockEntity. It is cleared together with the tags whenever setBlock
     * overwrites a position.
     */
    final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    /**
     * Kept in scheduling order; scheduleTick uses the list size as each tick's sub-order.
     */
    final List<ScheduledTick<Block>> blockTicks = new ArrayList<>();
    /**
     * Values are packed local positions. A position marked twice is stored twice because add
     * appends without checking.
     */
    final Long2ObjectOpenHashMap<ShortArrayList> postProcessing = new Long2ObjectOpenHashMap<>();
    final List<SwallowedWrite> swallowedWrites = new ArrayList<>();

    CubeWorldGenRegion(Map<Long, LevelChunkSection> sections, int minSectionY, int sectionsCount) {
        this.sections = sections;
        this.minSectionY = minSectionY;
        this.sectionsCount = sectionsCount;
    }

    /**
     * The arithmetic shift floors, so negative coordinates find the right section: x = -1 gives
     * section -1, x = 17 gives section 1.
     */
    private LevelChunkSection sectionAt(BlockPos pos) {
        return sections.get(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunkSection section = sectionAt(pos);
        // Masking with 15 keeps local coordinates in 0..15 for negative positions too: -1 & 15 =
        // 15.
        return section == null ? Blocks.AIR.defaultBlockState()
                : section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunkSection section = sectionAt(pos);
        // Nothing else changes for an outside write. Only the immutable position and the state are
        // kept, and false tells the caller the block was not placed.
        if (section == null) {
            swallowedWrites.add(new SwallowedWrite(pos.immutable(), state));
            return false;
        }
        section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        // Clearing both maps keeps a block entity or tag from the old block at this position from
        // outliving its replacement, including when the new block is also an EntityBlock.
        blockEntities.remove(pos);
        blockEntityNbts.remove(pos);
        if (state.getBlock() instanceof EntityBlock) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("x", pos.getX());
            tag.putInt("y", pos.getY());
            tag.putInt("z", pos.getZ());
            tag.putString("id", "DUMMY");
            // The key is made immutable because the position passed in may be a mutable one that
            // the caller keeps changing.
            blockEntityNbts.put(pos.immutable(), tag);
        }
        return true;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // A block entity already cached is returned as it is.
        BlockEntity blockEntity = blockEntities.get(pos);
        CompoundTag tag = blockEntityNbts.get(pos);
        BlockState state = getBlockState(pos);
        // One is built only when the DUMMY tag is present and the block there is still an
        // EntityBlock. A missing id reads as "" and gives null. A null from newBlockEntity is
        // cached and returned, and the next call tries again.
        if (blockEntity == null && tag != null && "DUMMY".equals(tag.getStringOr("id", ""))
                && state.getBlock() instanceof EntityBlock entityBlock) {
            blockEntity = entityBlock.newBlockEntity(pos.immutable(), state);
            blockEntities.put(pos.immutable(), blockEntity);
        }
        return blockEntity;
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Every tick gets NORMAL priority. Its sub-order is the count of earlier ticks (0, then 1,
        // and so on), so ticks scheduled for the same delay keep their call order.
        blockTicks.add(new ScheduledTick<>(block, pos.immutable(), delay, TickPriority.NORMAL, blockTicks.size()));
    }

    /** Kept per section in Minecraft's packing, {@code x | y<<4 | z<<8}. */
    @Override
    public void markPosForPostprocessing(BlockPos pos) {
        // For example, (17, -3, 5) goes to section (1, -1, 0) with local (1, 13, 5), packed as 1 |
        // 13<<4 | 5<<8 = 1489. The largest value, 4095, still fits in a positive short.
        postProcessing.computeIfAbsent(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4),
                key -> new ShortArrayList()).add((short) (pos.getX() & 15 | (pos.getY() & 15) << 4
                | (pos.getZ() & 15) << 8));
    }

    @Override
    public int getMinSectionY() {
        return minSectionY;
    }

    @Override
    public int getSectionsCount() {
        return sectionsCount;
    }
}
