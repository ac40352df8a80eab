/*
 * Tests when a packed POI column may be skipped: only with the first flag set, and then when there
 * is no packed data or the packed data has no sections and no version change.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.mixin.server.SectionStoragePackedChunkAccessor;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import org.junit.jupiter.api.Test;

class PoiEmptyColumnElisionTest {
    /** Stands in for a packed POI chunk with the accessor mixin applied. */
    private record Packed(Int2ObjectMap<?> mc3$getSectionsByY, boolean mc3$isVersionChanged)
            implements SectionStoragePackedChunkAccessor {}

    @Test
    void elidesOnlyEmptyUnchangedColumnsOfTallStorage() {
        Int2ObjectOpenHashMap<Object> occupied = new Int2ObjectOpenHashMap<>();
        occupied.put(3, "poi");
        assertFalse(PoiEmptyColumnElision.shouldElide(false, null));
        assertTrue(PoiEmptyColumnElision.shouldElide(true, null));
        assertTrue(PoiEmptyColumnElision.shouldElide(true, new Packed(new Int2ObjectOpenHashMap<>(), false)));
        assertFalse(PoiEmptyColumnElision.shouldElide(true, new Packed(new Int2ObjectOpenHashMap<>(), true)));
        assertFalse(PoiEmptyColumnElision.shouldElide(true, new Packed(occupied, false)));
    }
}
