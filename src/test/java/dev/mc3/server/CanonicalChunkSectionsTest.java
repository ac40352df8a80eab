/*
 * Tests how one canonical chunk section is shared among many slots of tall columns. A nested scope
 * counter decides whether empty section slots get filled during loading. Canonicalisation
 * collapses interchangeable sections into one shared instance per palette factory. A shared
 * section is detached into a private copy before it is written. MarkedSection carries the metadata
 * flags the shared code reads, and Column builds a chunk column with a chosen section count. The
 * canonical factory override is static, so the test that sets it clears it again in a finally
 * block.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.junit.jupiter.api.Test;

class CanonicalChunkSectionsTest {
    /** Stands in for a section with the marker mixin applied. */
    static final class MarkedSection extends LevelChunkSection implements CanonicalChunkSections.Metadata {
        /**
         * The flags start false and the mark methods only ever set them to true, so no section
         * here is ever unmarked.
         */
        boolean shared;
        boolean placeholder;
        /**
         * Counts acquire calls; the canonicalise test expects a section with a nonzero count to
         * stay in its slot.
         */
        int acquired;

        MarkedSection(PalettedContainerFactory factory) {
            super(factory);
        }

        @Override public void acquire() { acquired++; }
        @Override public boolean mc3$isCanonicalShared() { return shared; }
        @Override public void mc3$markCanonicalShared() { shared = true; }
        @Override public int mc3$getCanonicalAcquireCount() { return acquired; }
        @Override public boolean mc3$isWindowedPlaceholder() { return placeholder; }
        @Override public void mc3$markWindowedPlaceholder() { placeholder = true; }
    }

    /**
     * Chunk column whose height accessor starts at section Y 0 and reports the given count, so
     * getSections() is sized from that count.
     */
    static final class Column extends ChunkAccess {
        Column(int sections, PalettedContainerFactory factory) {
            super(new ChunkPos(0, 0), new LevelHeightAccessor() {
                @Override public int getMinSectionY() { return 0; }
                @Override public int getSectionsCount() { return sections; }
            }, factory);
        }
    }

    /**
     * Each call builds a distinct factory over one directly held biome; the canonicalise test
     * relies on two distinct factories to tell its two kinds of section apart.
     */
    private static PalettedContainerFactory factory() {
        return new PalettedContainerFactory(List.of(Holder.direct(new Biome())));
    }

    /**
     * Scopes nest as a strict stack. Closing the outer scope while the inner is open throws, and
     * that failed close does not end it: the state stays active after the inner closes, until the
     * outer closes too.
     */
    @Test
    void scopesNestAndMisNestingFails() {
        assertFalse(CanonicalChunkSections.isLoadConstructionActive());
        CanonicalChunkSections.LoadConstructionScope outer = CanonicalChunkSections.beginLoadConstruction();
        CanonicalChunkSections.LoadConstructionScope inner = CanonicalChunkSections.beginLoadConstruction();
        assertThrows(IllegalStateException.class, outer::close);
        inner.close();
        assertTrue(CanonicalChunkSections.isLoadConstructionActive());
        outer.close();
        assertFalse(CanonicalChunkSections.isLoadConstructionActive());
    }

    /**
     * Outside a scope nothing is filled, and inside one a 512-slot array is refused while a
     * 600-slot array is filled. Only null slots receive the canonical section, so the caller's own
     * section at slot 7 survives, and slots 0 and 599 end up holding the same instance.
     */
    @Test
    void fillsNullSlotsOfTallArraysOnlyInsideAScope() {
        PalettedContainerFactory factory = factory();
        // The override returns a MarkedSection already marked shared, so isCanonicalShared can see
        // the mark on the filled slots.
        CanonicalChunkSections.canonicalFactoryOverride = (containers, biome) -> {
            MarkedSection section = new MarkedSection(containers);
            section.mc3$markCanonicalShared();
            return section;
        };
        try {
            assertFalse(CanonicalChunkSections.fillInitialLoadSections(factory, new LevelChunkSection[600]));
            try (var ignored = CanonicalChunkSections.beginLoadConstruction()) {
                assertFalse(CanonicalChunkSections.fillInitialLoadSections(factory, new LevelChunkSection[512]));
                LevelChunkSection[] sections = new LevelChunkSection[600];
                LevelChunkSection own = new LevelChunkSection(factory);
                sections[7] = own;
                assertTrue(CanonicalChunkSections.fillInitialLoadSections(factory, sections));
                assertSame(own, sections[7]);
                assertSame(sections[0], sections[599]);
                assertTrue(CanonicalChunkSections.isCanonicalShared(sections[0]));
            }
        } finally {
            // Cleared in finally so the static override cannot leak into other tests.
            CanonicalChunkSections.canonicalFactoryOverride = null;
        }
    }

    /**
     * Even slots use one factory and odd slots the other. Slot 2 holds stone, slot 4 is a windowed
     * placeholder and slot 6 was acquired. canonicalise leaves those three in place, replaces
     * every other slot with a shared section, and adds two canonical sections, one per factory.
     */
    @Test
    void canonicaliseSharesOneSectionPerBiomeAndDetachCopies() {
        PalettedContainerFactory plains = factory();
        PalettedContainerFactory desert = factory();
        Column column = new Column(600, plains);
        LevelChunkSection[] sections = column.getSections();
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new MarkedSection(i % 2 == 0 ? plains : desert);
        }
        sections[2].setBlockState(1, 1, 1, Blocks.STONE.defaultBlockState());
        ((MarkedSection) sections[4]).mc3$markWindowedPlaceholder();
        sections[6].acquire();
        LevelChunkSection placeholder = sections[4];
        LevelChunkSection acquired = sections[6];
        LevelChunkSection stone = sections[2];
        // The canonical count is static and earlier tests may already have raised it, so the check
        // compares against this baseline.
        int before = CanonicalChunkSections.canonicalCount();

        CanonicalChunkSections.canonicalise(column);

        assertEquals(before + 2, CanonicalChunkSections.canonicalCount());
        assertSame(sections[0], sections[8]);
        assertSame(sections[1], sections[3]);
        assertNotSame(sections[0], sections[1]);
        assertTrue(CanonicalChunkSections.isCanonicalShared(sections[1]));
        assertSame(stone, sections[2]);
        assertSame(placeholder, sections[4]);
        // A windowed placeholder reports that it skips the threading lock.
        assertTrue(CanonicalChunkSections.skipsThreadingLock(placeholder));
        assertSame(acquired, sections[6]);

        // Detaching slot 0 puts an unshared copy into the column and returns it. The stone
        // section, which is not shared, comes back unchanged, and index 600 (one past the last
        // slot) yields null.
        LevelChunkSection shared = sections[0];
        LevelChunkSection detached = CanonicalChunkSections.detachIfShared(column, 0);
        assertNotSame(shared, detached);
        assertSame(detached, sections[0]);
        assertFalse(CanonicalChunkSections.isCanonicalShared(detached));
        assertSame(stone, CanonicalChunkSections.detachIfShared(column, 2));
        assertNull(CanonicalChunkSections.detachIfShared(column, 600));
        // Writing into a windowed placeholder is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> CanonicalChunkSections.failIfWindowed(placeholder, "set"));
    }

    @Test
    void shortColumnsAreLeftAlone() {
        Column column = new Column(24, factory());
        LevelChunkSection first = column.getSections()[0];
        CanonicalChunkSections.canonicalise(column);
        assertSame(first, column.getSections()[0]);
    }
}
