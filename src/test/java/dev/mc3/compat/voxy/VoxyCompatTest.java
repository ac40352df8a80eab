/*
 * Checks that a Voxy ingest payload is decoded into a section and light layers and handed to
 * Voxy's ingest service, keyed by the cube's section position. It also checks that section bytes
 * with one extra trailing byte are rejected. The first delivery carries stone at 1,2,3 and sky
 * light 9 there, with block light absent. The ingested entry must show the same block, the same
 * sky value and a null block light.
 */
package dev.mc3.compat.voxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.TestClient;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.VoxyIngestPayload;

import java.util.Arrays;

import me.cortex.voxy.common.world.service.VoxelIngestService;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.junit.jupiter.api.Test;

class VoxyCompatTest {
    @Test
    void voxyFeedIngestsTheDecodedSectionAndLightAndRefusesTrailingBytes() {
        TestClient.join();
        LevelChunkSection section = new LevelChunkSection(TestClient.CONTAINERS);
        section.setBlockState(1, 2, 3, Blocks.STONE.defaultBlockState());
        DataLayer sky = new DataLayer();
        sky.set(1, 2, 3, 9);
        byte[] bytes = TestClient.bytes(section);
        TestClient.deliver(new VoxyIngestPayload(CubePos.of(5, 6, 7), bytes, CompactLightLayer.from(sky),
                CompactLightLayer.absent()));
        // Cube 5/6/7 is looked up as SectionPos 5,6,7: cube coordinates map one to one onto
        // section coordinates.
        VoxelIngestService.Ingested ingested = VoxelIngestService.ingested().get(SectionPos.of(5, 6, 7));
        assertEquals(Blocks.STONE.defaultBlockState(), ingested.section().getBlockState(1, 2, 3));
        assertEquals(9, ingested.skyLight().get(1, 2, 3));
        assertNull(ingested.blockLight());

        // Arrays.copyOf pads with one zero byte, so decoding the section would leave a byte
        // unread.
        VoxyIngestPayload trailing = new VoxyIngestPayload(CubePos.of(5, 7, 7), Arrays.copyOf(bytes, bytes.length + 1),
                CompactLightLayer.absent(), CompactLightLayer.absent());
        assertThrows(IllegalArgumentException.class, () -> TestClient.deliver(trailing));
        // Nothing is stored for 5/7/7, so the trailing-byte check must run before anything is
        // ingested.
        assertFalse(VoxelIngestService.ingested().containsKey(SectionPos.of(5, 7, 7)));
    }
}
