/*
 * Checks the light-map copy telemetry. Recording a copy of a three-entry map raises the block
 * counter's calls by one and its size sum by three. Recording a publication raises the sky
 * publication count by one, and the status string lists the block section and then the sky
 * section. Counts are compared as before and after deltas because the counters are static and
 * other tests may also record into them.
 */
package dev.mc3.lighting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.LightLayer;

import org.junit.jupiter.api.Test;

class LightMapCopyTelemetryTest {
    @Test
    void statusReportsRecordedCopiesAndPublications() {
        // The assertions below only hold when telemetry is enabled in the test JVM.
        assertTrue(LightMapCopyTelemetry.enabled());
        Long2ObjectOpenHashMap<String> map = new Long2ObjectOpenHashMap<>();
        for (long key = 0; key < 3; key++) map.put(key, "layer");
        var before = LightMapCopyTelemetry.BLOCK.snapshot();
        LightMapCopyTelemetry.record(LightMapCopyTelemetry.BLOCK, map);
        var after = LightMapCopyTelemetry.BLOCK.snapshot();
        assertEquals(before.calls() + 1, after.calls());
        assertEquals(before.sizeSum() + 3, after.sizeSum());
        assertTrue(after.sourceSlotsMax() > 0);
        // 0.75 is fastutil's default load factor for Long2ObjectOpenHashMap, which this map was
        // built with.
        assertEquals(0.75f, after.loadFactor());

        long published = LightMapCopyTelemetry.SKY.publicationSnapshot().publicationCount();
        LightMapCopyTelemetry.recordPublication(LightLayer.SKY, 2, 5, 9);
        assertEquals(published + 1, LightMapCopyTelemetry.SKY.publicationSnapshot().publicationCount());
        String status = LightMapCopyTelemetry.status();
        assertTrue(status.startsWith("block{name=block,calls="));
        // The load factor appears in the status with three decimals, so 0.75 reads 0.750.
        assertTrue(status.contains("},sky{name=sky,") && status.contains("loadFactor=0.750"));
    }
}
