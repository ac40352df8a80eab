/*
 * Checks that cube arrivals, block changes and forgets on a cubic client level reach Sodium's
 * render section manager, and that a renderer reload replays the cubes already mirrored. Before
 * each test a level is joined, a cubic config payload for the overworld is delivered, and Sodium
 * is marked loaded. Afterwards Sodium is unmarked and any live renderer is destroyed.
 * AppliedRenderer implements the accessor interface so the compat code can reach a manager whose
 * calls() list records each notification as text.
 */
package dev.mc3.compat.sodium;

import static dev.mc3.client.TestClient.deliver;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.ClientCubeCache;
import dev.mc3.client.TestClient;
import dev.mc3.compat.sodium.mixin.SodiumWorldRendererAccessor;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.server.CubeData;
import dev.mc3.server.storage.StoredCube;

import java.util.List;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SodiumCompatTest {
    /**
     * Cube 0/0/0, the one holding the player that TestClient.join places.
     */
    private static final CubePos HOME = CubePos.of(0, 0, 0);
    private ClientLevel level;

    /** Sodium's renderer with the accessor mixin applied. */
    private static final class AppliedRenderer extends SodiumWorldRenderer implements SodiumWorldRendererAccessor {
        /**
         * May be null, to model a renderer whose section manager cannot be reached.
         */
        private final RenderSectionManager manager;

        AppliedRenderer(RenderSectionManager manager) {
            this.manager = manager;
        }

        @Override
        public RenderSectionManager mc3$getRenderSectionManager() {
            return manager;
        }
    }

    @BeforeEach
    void joinACubicLevelWithSodium() {
        level = TestClient.join();
        deliver(new CubicLevelConfigPayload(TestClient.OVERWORLD, 2));
        FabricLoader.getInstance().setModLoaded("sodium", true);
    }

    @AfterEach
    void removeSodium() {
        FabricLoader.getInstance().setModLoaded("sodium", false);
        SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
        // The renderer is destroyed so the next test's instanceNullable does not return a renderer
        // left over from this one.
        if (renderer != null) renderer.destroy();
    }

    private static void cube(CubePos position) {
        // Delivers an empty section, serialised by TestClient.bytes and wrapped into a cube
        // payload by CubeData.build.
        deliver(CubeData.build(new StoredCube(position, TestClient.bytes(new LevelChunkSection(TestClient.CONTAINERS)),
                List.of(), null, null)));
    }

    @Test
    void appliedNeedsSodiumItsRendererAndItsSectionManager() {
        RenderSectionManager manager = new RenderSectionManager();
        // The renderer is only constructed, not kept; the code under test reaches it through
        // SodiumWorldRenderer.instanceNullable.
        new AppliedRenderer(manager);
        FabricLoader.getInstance().setModLoaded("sodium", false);
        // With sodium unmarked, delivering the cube must leave the manager with no calls.
        cube(HOME);
        assertEquals(List.of(), manager.calls());
        FabricLoader.getInstance().setModLoaded("sodium", true);
        // Once sodium is marked again, a direct notification returns true and records exactly one
        // add.
        assertTrue(ClientCubeCache.notifySodiumCubeApplied(level, HOME));
        assertEquals(List.of("added 0/0/0"), manager.calls());

        new AppliedRenderer(null);
        // A renderer with no section manager makes the notification return false.
        assertFalse(ClientCubeCache.notifySodiumCubeApplied(level, HOME));
        SodiumWorldRenderer.instanceNullable().destroy();
        // After destroy, with no renderer left, the notification returns false as well.
        assertFalse(ClientCubeCache.notifySodiumCubeApplied(level, HOME));
    }

    @Test
    void aChangePromotesOrRebuildsAndForgetRemoves() {
        RenderSectionManager manager = new RenderSectionManager();
        new AppliedRenderer(manager);
        cube(HOME);
        int stone = Block.getId(Blocks.STONE.defaultBlockState());
        // The expected calls show the sequence: the first change to the empty cube removes and
        // re-adds its section, the second only asks for an important rebuild, and the forget
        // removes it.
        deliver(new CubeBlockUpdatesPayload(HOME, new short[] {1}, new int[] {stone}));
        deliver(new CubeBlockUpdatesPayload(HOME, new short[] {2}, new int[] {stone}));
        deliver(new ForgetCubePayload(HOME));
        assertEquals(List.of("added 0/0/0", "removed 0/0/0", "added 0/0/0", "rebuild 0/0/0 important", "removed 0/0/0"),
                manager.calls());
    }

    @Test
    void sodiumHearsOfACubeWhenItsMirrorIsInstalledAndReloadReplaysTheMirrored() {
        RenderSectionManager manager = new RenderSectionManager();
        new AppliedRenderer(manager);
        cube(HOME);
        cube(CubePos.of(0, 1, 0));
        // Cube 1/0/0 lies in column 1,0, which join left unloaded, so after the tick only the
        // other two cubes have been added.
        cube(CubePos.of(1, 0, 0));
        TestClient.tick();
        assertEquals(List.of("added 0/0/0", "added 0/1/0"), manager.calls());
        RenderSectionManager reloaded = new RenderSectionManager();
        SodiumCompat.onRendererReload(level, new AppliedRenderer(reloaded));
        // Sorted because the replay order is not fixed; only the set of cubes is asserted.
        assertEquals(List.of("added 0/0/0", "added 0/1/0"), reloaded.calls().stream().sorted().toList());
        // Loading column 1,0 and ticking lets the pending cube 1/0/0 be installed, so it reaches
        // the reloaded manager as its third call.
        level.loadColumn(1, 0);
        TestClient.tick();
        assertEquals("added 1/0/0", reloaded.calls().getLast());
        assertEquals(3, reloaded.calls().size());
    }
}
