/*
 * Tests the client cube cache through TestClient, which delivers payloads and ticks. Results are
 * read back from the client level's column sections, its light engine and ClientCubeCache. The
 * tests cover level config rebuilds, both cube and light payload forms, cubes waiting for their
 * column, block and block-entity updates, forgetting, view resync, readiness, disconnect and the
 * startup heap warning.
 */
package dev.mc3.client;

import static dev.mc3.client.TestClient.CONTAINERS;
import static dev.mc3.client.TestClient.bytes;
import static dev.mc3.client.TestClient.OVERWORLD;
import static dev.mc3.client.TestClient.deliver;
import static dev.mc3.client.TestClient.join;
import static dev.mc3.client.TestClient.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeBlockEntityData;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeWithLightPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.server.CubeData;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredCube;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LayerLightEventListener;

import org.junit.jupiter.api.Test;

class Mc3ClientCubesTest {
    private static final CubePos HOME = CubePos.of(0, 0, 0);
    private static final CubePos ABOVE = CubePos.of(0, 1, 0);
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();

    /**
     * A single stone at local (1,2,3) makes the section non-empty and gives each test one known
     * state to look for.
     */
    private static LevelChunkSection stone() {
        LevelChunkSection section = new LevelChunkSection(CONTAINERS);
        section.setBlockState(1, 2, 3, STONE);
        return section;
    }

    /**
     * Builds the V2 form through CubeData from a StoredCube that has no block entities.
     */
    private static CubeWithLightV2Payload cube(CubePos position, LevelChunkSection section, byte[] sky, byte[] block) {
        return CubeData.build(new StoredCube(position, bytes(section), List.of(), sky, block));
    }

    /**
     * Returns the 2048-byte nibble array of a DataLayer with one value set, the light layout
     * StoredCube carries.
     */
    private static byte[] light(int x, int y, int z, int value) {
        DataLayer layer = new DataLayer();
        layer.set(x, y, z, value);
        return layer.getData();
    }

    /**
     * Passing false asks getChunk not to load, so null means the cube's column is not loaded. The
     * cube Y is then mapped to that column's section index.
     */
    private static LevelChunkSection slot(ClientLevel level, CubePos cube) {
        ChunkAccess column = level.getChunk(cube.x(), cube.z(), ChunkStatus.FULL, false);
        return column == null ? null : column.getSection(column.getSectionIndexFromSectionY(cube.y()));
    }

    private static LayerLightEventListener light(ClientLevel level, LightLayer layer) {
        return level.getLightEngine().getLayerListener(layer);
    }

    @Test
    void levelConfigMakesTheLevelCubicAndRebuildsOnNewDistances() {
        Minecraft client = TestClient.start();
        ClientLevel level = join();
        // Baseline count of full renderer rebuilds; the later assertions compare against it.
        int rebuilds = client.levelExtractor.allChangedCount();
        assertFalse(CubicClientState.isCubic(level));
        deliver(new CubicLevelConfigPayload(OVERWORLD, 3));
        assertTrue(CubicClientState.isCubic(level));
        // Two deliveries of the same distance 3 add only one rebuild in total, and changing to 5
        // adds exactly one more.
        deliver(new CubicLevelConfigPayload(OVERWORLD, 3));
        assertEquals(rebuilds + 1, client.levelExtractor.allChangedCount());
        deliver(new CubicLevelConfigPayload(OVERWORLD, 5));
        assertEquals(rebuilds + 2, client.levelExtractor.allChangedCount());
        // A fresh level with a registered dimension type checks that a config keyed by that type's
        // identifier applies. The effective vertical distance becomes 7 even though 2 is passed.
        ClientLevel typed = join();
        Identifier type = Identifier.parse("test:cubic_type");
        typed.registerDimensionType(ResourceKey.create(Identifier.parse("minecraft:dimension_type"), type));
        deliver(new CubicLevelConfigPayload(type, 7));
        assertEquals(7, CubicClientState.effectiveVerticalViewDistance(typed, 2));
    }

    @Test
    void cubesOfBothFormsAreStoredMirroredAndLit() {
        ClientLevel level = join();
        // The older payload takes sky light first (9 at 1,2,3) and null block light, so HOME has
        // no block layer. The V2 cube passes block light second: 6 at local (4,4,4) of ABOVE is
        // block Y 16+4=20.
        deliver(new CubeWithLightPayload(HOME, bytes(stone()), List.of(), light(1, 2, 3, 9), null));
        deliver(cube(ABOVE, stone(), null, light(4, 4, 4, 6)));
        assertEquals(STONE, slot(level, HOME).getBlockState(1, 2, 3));
        assertEquals(STONE, slot(level, ABOVE).getBlockState(1, 2, 3));
        assertEquals(9, light(level, LightLayer.SKY).getLightValue(new BlockPos(1, 2, 3)));
        assertNull(light(level, LightLayer.BLOCK).getDataLayerData(SectionPos.of(0, 0, 0)));
        assertEquals(6, light(level, LightLayer.BLOCK).getLightValue(new BlockPos(4, 20, 4)));
    }

    @Test
    void pendingMirrorIsInstalledOnTheTickItsColumnLoads() {
        ClientLevel level = join();
        CubePos east = CubePos.of(1, 0, 0);
        // Column (1,0) is not loaded, so a tick alone leaves the cube waiting. It is installed on
        // the first tick after loadColumn.
        deliver(cube(east, stone(), null, null));
        tick();
        assertNull(slot(level, east));
        level.loadColumn(1, 0);
        tick();
        assertEquals(STONE, slot(level, east).getBlockState(1, 2, 3));
    }

    @Test
    void lightOfBothFormsReplacesAHeldCubesLight() {
        ClientLevel level = join();
        // Light payloads replace both layers. CubeLightPayload with null sky drops HOME's sky
        // value of 15, and the V2 payload's absent block layer drops the 7 set before.
        deliver(cube(HOME, stone(), light(0, 0, 0, 15), null));
        deliver(new CubeLightPayload(HOME, null, light(1, 1, 1, 7)));
        assertNull(light(level, LightLayer.SKY).getDataLayerData(SectionPos.of(0, 0, 0)));
        assertEquals(7, light(level, LightLayer.BLOCK).getLightValue(new BlockPos(1, 1, 1)));
        deliver(new CubeLightV2Payload(HOME, CompactLightLayer.from(new DataLayer(light(2, 2, 2, 4))),
                CompactLightLayer.absent()));
        assertEquals(4, light(level, LightLayer.SKY).getLightValue(new BlockPos(2, 2, 2)));
        assertNull(light(level, LightLayer.BLOCK).getDataLayerData(SectionPos.of(0, 0, 0)));
    }

    @Test
    void blockUpdatesSetStatesAndTellBecameNonEmpty() {
        ClientLevel level = join();
        deliver(cube(HOME, new LevelChunkSection(CONTAINERS), null, null));
        // The arrays are parallel: packed local positions and block state ids at the same index.
        deliver(new CubeBlockUpdatesPayload(HOME, new short[] {CubePos.packLocal(4, 5, 6)},
                new int[] {Block.getId(Blocks.TORCH.defaultBlockState())}));
        assertEquals(Blocks.TORCH.defaultBlockState(), slot(level, HOME).getBlockState(4, 5, 6));

        LevelChunkSection section = new LevelChunkSection(CONTAINERS);
        int stone = Block.getId(STONE);
        // setStates returns true only when the section goes from empty to non-empty. Air onto air
        // gives false, the first stone gives true, and a second stone onto the now non-empty
        // section gives false.
        assertFalse(ClientCubeCache.setStates(section, new short[] {1}, new int[] {0}));
        assertTrue(ClientCubeCache.setStates(section, new short[] {1}, new int[] {stone}));
        assertFalse(ClientCubeCache.setStates(section, new short[] {2}, new int[] {stone}));
    }

    @Test
    void blockEntitiesComeWithCubesAndUpdatesLoadOrCreate() {
        join();
        Identifier chest = Identifier.parse("minecraft:chest");
        // packLocal(3,1,5) is 3 | 5<<4 | 1<<8 = 0x153. The update payloads below carry the same x
        // and z as 0x35, with the Y byte separate.
        short at = CubePos.packLocal(3, 1, 5);
        CompoundTag data = new CompoundTag();
        data.putString("CustomName", "a");
        deliver(CubeData.build(new StoredCube(ABOVE, bytes(stone()),
                List.of(new StoredBlockEntity(at, chest, data)), null, null)));
        BlockEntity first = ClientCubeCache.blockEntity(ABOVE, at);
        // ABOVE is cube Y 1, so local Y 1 is block Y 17.
        assertEquals(new BlockPos(3, 17, 5), first.getBlockPos());
        data.putString("CustomName", "b");
        // The same local position (0x35, Y 1) updates the held entity in place, so assertSame
        // holds. Y 2 creates a new entity at block (3,18,5).
        deliver(new CubeBlockEntityUpdatePayload(ABOVE, new CubeBlockEntityData((byte) 0x35, (byte) 1, chest, data)));
        assertSame(first, ClientCubeCache.blockEntity(ABOVE, at));
        assertEquals("b", first.saveWithoutMetadata(null).getStringOr("CustomName", ""));
        deliver(new CubeBlockEntityUpdatePayload(ABOVE, new CubeBlockEntityData((byte) 0x35, (byte) 2, chest, data)));
        assertEquals(new BlockPos(3, 18, 5), ClientCubeCache.blockEntity(ABOVE, CubePos.packLocal(3, 2, 5)).getBlockPos());
    }

    @Test
    void forgetDropsTheCubeItsMirrorAndItsLight() {
        ClientLevel level = join();
        deliver(cube(HOME, stone(), light(0, 0, 0, 15), null));
        // Forget empties the cache, leaves an all-air section in the column and drops the cube's
        // sky light.
        deliver(new ForgetCubePayload(HOME));
        assertTrue(ClientCubeCache.storedCubes().isEmpty());
        assertTrue(slot(level, HOME).hasOnlyAir());
        assertNull(light(level, LightLayer.SKY).getDataLayerData(SectionPos.of(0, 0, 0)));
    }

    @Test
    void resyncForgetsTheCubesThatLeftTheView() {
        Minecraft client = TestClient.start();
        join();
        // With vertical distance 1, moving the player to Y 40 (cube Y 2) puts HOME at cube Y 0 out
        // of view. The next tick forgets HOME and keeps ABOVE.
        deliver(new CubicLevelConfigPayload(OVERWORLD, 1));
        deliver(cube(HOME, stone(), null, null));
        deliver(cube(ABOVE, stone(), null, null));
        tick();
        assertEquals(2, ClientCubeCache.storedCubes().size());
        client.player.setPos(8, 40, 8);
        tick();
        assertEquals(List.of(ABOVE), List.copyOf(ClientCubeCache.storedCubes()));
    }

    @Test
    void readinessFollowsThePlayersCubeAndDisconnectClearsAll() {
        Minecraft client = TestClient.start();
        ClientLevel level = join();
        // Readiness stays false with only ABOVE held and turns true once HOME, the player's cube,
        // arrives.
        deliver(new CubicLevelConfigPayload(OVERWORLD, 2));
        deliver(cube(ABOVE, stone(), null, null));
        tick();
        assertFalse(ClientPlayerReadiness.isReady());
        deliver(cube(HOME, stone(), null, null));
        tick();
        assertTrue(ClientPlayerReadiness.isReady());

        // Disconnect clears the stored cubes, the level's cubic state and readiness together.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
        assertTrue(ClientCubeCache.storedCubes().isEmpty());
        assertFalse(CubicClientState.isCubic(level));
        assertFalse(ClientPlayerReadiness.isReady());
    }

    @Test
    void heapWarningReachesTheFirstPlayerOnce() {
        Minecraft client = TestClient.start();
        // Starting the client records exactly one startup chat line, which names the setup text
        // file. After joining and a tick, the player's chat is still empty.
        assertTrue(TestClient.startupChat.getFirst().getString().contains("MC3-PROFILE-SETUP.txt"));
        assertEquals(1, TestClient.startupChat.size());
        join();
        tick();
        assertTrue(client.player.chat().isEmpty());
    }
}
