/*
 * Tests the rule that sheds proposed column stores under save pressure, and the meter that counts
 * sheds and spaces out its warnings.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChunkSaveBackpressureTest {
    @Test
    void shedsOnlyCubicNonFlushStoresAtTheCap() {
        assertTrue(ChunkSaveBackpressure.shouldShed(true, false, 64));
        assertFalse(ChunkSaveBackpressure.shouldShed(true, false, 63));
        assertFalse(ChunkSaveBackpressure.shouldShed(true, true, 100));
        assertFalse(ChunkSaveBackpressure.shouldShed(false, false, 100));
    }

    @Test
    void meterWarnsOnTheFirstAndEvery64thShed() {
        List<String> warnings = new ArrayList<>();
        ChunkSaveBackpressure.Meter meter = ChunkSaveBackpressure.forTesting(warnings::add);
        assertFalse(meter.onProposedStore(true, false, 10));
        for (int i = 0; i < 130; i++) {
            assertTrue(meter.onProposedStore(true, false, 70));
        }
        assertEquals(130, meter.shedTotal());
        assertEquals(3, warnings.size());
        assertTrue(warnings.get(0).contains("shed column store #1 (70 stores in flight, cap 64)"));
        assertTrue(warnings.get(1).contains("#64 "));
        assertTrue(warnings.get(2).contains("#128 "));
    }
}
