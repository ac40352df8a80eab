/*
 * Checks that WindowedColumnSections.sweepAfterStep, run on a 600-section column, swaps every
 * section outside the level's range for a fresh empty windowed placeholder and keeps those inside.
 * Sections marked canonical-shared or already a placeholder, and one that was acquired, stay put
 * even outside the range. The placeholder factory is a static override, so the test sets it only
 * around the sweep and clears it in finally so it cannot leak into other tests.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.*;

import dev.mc3.server.CanonicalChunkSectionsTest.Column;
import dev.mc3.server.CanonicalChunkSectionsTest.MarkedSection;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.junit.jupiter.api.Test;

class WindowedColumnSectionsTest {
    @Test
    void replacesExactlyTheSectionsOutsideTheLevelRangeWithFreshPlaceholders() {
        PalettedContainerFactory factory = new PalettedContainerFactory(List.of(Holder.direct(new Biome())));
        ServerLevel level = new ServerLevel(new MinecraftServer(), null, 10, 513);
        Column column = new Column(600, factory);
        LevelChunkSection[] sections = column.getSections();
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new MarkedSection(factory);
            // One stone block per section makes hasOnlyAir false, so a replaced section shows up
            // as air.
            sections[i].setBlockState(1, 1, 1, Blocks.STONE.defaultBlockState());
        }
        ((MarkedSection) sections[599]).mc3$markCanonicalShared();
        ((MarkedSection) sections[598]).mc3$markWindowedPlaceholder();
        sections[597].acquire();
        LevelChunkSection[] before = sections.clone();

        WindowedColumnSections.placeholderFactoryOverride = MarkedSection::new;
        try {
            WindowedColumnSections.sweepAfterStep(level, column);
        } finally {
            WindowedColumnSections.placeholderFactoryOverride = null;
        }

        for (int i = 0; i < 597; i++) {
            // The level is built with 10 and 513, and the expected kept range is sections 10
            // through 522, which is 513 sections from 10; 9 and 523 are outside.
            boolean outside = i < 10 || i > 522;
            assertEquals(outside, sections[i] != before[i]);
            assertEquals(outside, sections[i].hasOnlyAir());
            assertEquals(outside, CanonicalChunkSections.isWindowedPlaceholder(sections[i]));
        }
        // All three lie outside the range yet must remain the very same objects.
        for (int i = 597; i < 600; i++) assertSame(before[i], sections[i]);
        // A short chunk is left alone: a fresh section without the marker mixin would throw if marked.
        WindowedColumnSections.sweepAfterStep(level, new Column(24, factory));
    }
}
