/*
 * Tests how the sky light sent with a cube is chosen and counted, and how sky light is derived for
 * a section the engine holds no data for. The gauges are static counters that the server-starting
 * event resets, so the first test fires that event before its calls and again after them.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.fail;

import dev.mc3.client.TestClient;
import dev.mc3.net.payload.CompactLightLayer;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.junit.jupiter.api.Test;

class CubeDataTest {
    /**
     * The four gauges, listed in the order the expected lists use.
     */
    private static List<Long> gauges() {
        return List.of(DeliverySkyGauges.keptStoredNoHalo(), DeliverySkyGauges.engine(), DeliverySkyGauges.derived(),
                DeliverySkyGauges.keptStoredAbsent());
    }

    @Test
    void deliverySkyLightPicksItsSourceCountsItAndResetsAtServerStart() {
        TestClient.start();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(new MinecraftServer());
        CompactLightLayer engine = CompactLightLayer.from(new DataLayer()), stored = CompactLightLayer.from(new DataLayer());
        CompactLightLayer derived = CompactLightLayer.from(new DataLayer()), absent = CompactLightLayer.absent();
        assertSame(stored, CubeData.deliverySkyLight(false, engine, stored, () -> fail()));
        assertSame(engine, CubeData.deliverySkyLight(true, engine, stored, () -> fail()));
        assertSame(derived, CubeData.deliverySkyLight(true, absent, stored, () -> derived));
        assertSame(stored, CubeData.deliverySkyLight(true, absent, stored, () -> absent));
        assertEquals(List.of(1L, 1L, 1L, 1L), gauges());
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(new MinecraftServer());
        assertEquals(List.of(0L, 0L, 0L, 0L), gauges());
    }

    @Test
    void skyDerivationFillsEachColumnWithTheEnginesValue() {
        LevelLightEngine lightEngine = new LevelLightEngine();
        DataLayer above = new DataLayer();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) above.set(x, 0, z, (x + z) & 15);
        lightEngine.queueSectionData(LightLayer.SKY, SectionPos.of(0, 3, 0), above);
        DataLayer derived = new DataLayer(EngineSkyDerivation.deriveAbsentSectionSky(lightEngine, SectionPos.of(0, 1, 0))
                .toLegacyBytes());
        for (int i = 0; i < 4096; i++) {
            // Index i decodes as x = i & 15, z = i >> 4 & 15, y = i >> 8. For example, i = 0x123
            // gives x 3, z 2, y 1 and an expected value of 5.
            assertEquals((i & 15) + (i >> 4 & 15) & 15, derived.get(i & 15, i >> 8, i >> 4 & 15));
        }
    }
}
