/*
 * Tests the client render window. The occlusion epoch can be captured or advanced only while
 * locked. A bounded snapshot keeps only sections present in both inputs. Publishing under an
 * outdated epoch is refused. Cube view checks and the 3x3 render neighbourhood follow the player.
 */
package dev.mc3.client;

import static dev.mc3.client.CubicClientState.isWithinCubeView;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.server.CubeData;
import dev.mc3.server.storage.StoredCube;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.junit.jupiter.api.Test;

class CubicRenderWindowTest {
    @Test
    void occlusionEpochGatesCaptureAndRefusesStalePublication() {
        // Both calls throw unless the epoch lock is held; the lock() further down supplies it.
        assertThrows(IllegalStateException.class, CubicOcclusionEpoch::capture);
        assertThrows(IllegalStateException.class, CubicOcclusionEpoch::advance);
        long kept = SectionPos.asLong(1, 2, 3);
        // Only `kept` is in both the key set and the render storage. (9,9,9) has no render section
        // and (0,0,0) is not in the set, so the snapshot holds `kept` alone.
        var snapshot = CubicOcclusionEpoch.boundedSnapshot(new LongOpenHashSet(new long[] {kept, SectionPos.asLong(9, 9, 9)}),
                new RotatingSectionStorage<>(List.of(new RenderSection(kept), new RenderSection(SectionPos.asLong(0, 0, 0)))));
        assertEquals(new LongOpenHashSet(new long[] {kept}), snapshot);
        AtomicReference<String> graph = new AtomicReference<>("old");
        // Both writes succeed while the snapshot's captured epoch is still the current one.
        assertTrue(CubicOcclusionEpoch.compareAndSet(graph, "old", "mesh", snapshot.capturedEpoch()));
        assertTrue(CubicOcclusionEpoch.publish(graph, "graph", snapshot.capturedEpoch()));
        CubicOcclusionEpoch.lock();
        try {
            assertEquals(snapshot.capturedEpoch(), CubicOcclusionEpoch.capture());
            // advance returns the captured epoch plus one. From then on the snapshot's epoch is
            // stale, so both writes below return false and the graph keeps "graph".
            assertEquals(snapshot.capturedEpoch() + 1, CubicOcclusionEpoch.advance());
        } finally {
            CubicOcclusionEpoch.unlock();
        }
        assertFalse(CubicOcclusionEpoch.compareAndSet(graph, "graph", "stale", snapshot.capturedEpoch()));
        assertFalse(CubicOcclusionEpoch.publish(graph, "stale", snapshot.capturedEpoch()));
        assertEquals("graph", graph.get());
    }

    @Test
    void cubeViewAndRenderNeighbourhoodFollowThePlayer() {
        ClientLevel level = TestClient.join();
        // With vertical distance 0, the cube one section above the player's is out of view.
        // Horizontally, (2,0,-2) is in view and (3,0,0) is not.
        TestClient.deliver(new CubicLevelConfigPayload(TestClient.OVERWORLD, 0));
        assertTrue(isWithinCubeView(level, CubePos.of(2, 0, -2)));
        assertFalse(isWithinCubeView(level, CubePos.of(3, 0, 0)));
        assertFalse(isWithinCubeView(level, SectionPos.asLong(0, 1, 0)));
        // Delivers the 3x3 ring around the origin, running i from 8 down to 0, with x=i/3-1 and
        // z=i%3-1. For example, i=8 gives (1,1) and i=0 gives (-1,-1). The neighbourhood is
        // checked as incomplete before each delivery, so it only becomes complete once all nine
        // have arrived.
        for (int i = 8; i >= 0; i--) {
            assertFalse(ClientCubeCache.hasRenderNeighbourhood(level, CubePos.of(0, 0, 0)));
            TestClient.deliver(CubeData.build(new StoredCube(CubePos.of(i / 3 - 1, 0, i % 3 - 1),
                    TestClient.bytes(new LevelChunkSection(TestClient.CONTAINERS)), List.of(), null, null)));
        }
        assertTrue(ClientCubeCache.hasRenderNeighbourhood(level, CubePos.of(0, 0, 0)));
        // With no player, the view check accepts any cube, even one 100 cubes up.
        TestClient.start().player = null;
        assertTrue(isWithinCubeView(level, CubePos.of(0, 100, 0)));
    }
}
