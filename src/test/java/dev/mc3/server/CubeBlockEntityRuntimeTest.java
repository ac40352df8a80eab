/*
 * Tests the runtime that registers a resident cube's held block entities with a server level.
 * Activation adds tickers, game event listeners and debug synchronizer entries; deactivation and
 * removal take them away. Source and TestLevel give the level a chunk source that exposes its
 * main-thread chunk future through the invoker interface, and the tests run its queued tasks one
 * at a time with pollTask. Each test instance builds its own cube at 2/5/3 over one section and a
 * map of held block entities, and every tick of a Ticking block appends to the shared ticks list.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.*;

import dev.mc3.api.cube.CubePos;
import dev.mc3.mixin.server.ServerChunkCacheChunkFutureInvoker;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.gameevent.GameEventListener;

import org.junit.jupiter.api.Test;

class CubeBlockEntityRuntimeTest {
    /** Stands in for the chunk source with the invoker mixin applied. */
    static final class Source extends ServerChunkCache implements ServerChunkCacheChunkFutureInvoker {
        Source(ServerLevel level) { super(level); }
        /**
         * Delegates to the cache's inherited method, so calls through the invoker reach the real
         * main-thread future.
         */
        @Override public CompletableFuture<ChunkAccess> mc3$getChunkFutureMainThread(int x, int z, ChunkStatus s, boolean c) {
            return getChunkFutureMainThread(x, z, s, c);
        }
    }

    static final class TestLevel extends ServerLevel {
        final Source source = new Source(this);
        /**
         * Built with 600 sections, or with 24 for the extra level that the repository test loads.
         */
        TestLevel(MinecraftServer server, int sections) { super(server, null, 0, sections); }
        @Override public Source getChunkSource() { return source; }
    }

    /** Its block entities listen, and tick recording the state and block entity they tick with. */
    final class Ticking extends Block implements EntityBlock {
        Ticking() { super(0, false); }
        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return type.create(pos, state); }
        @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level l, BlockState s, BlockEntityType<T> t) {
            // Each tick records the state and entity it was handed, so the tests can check which
            // state a ticker saw.
            return (level, pos, state, entity) -> ticks.add(List.of(state, entity));
        }
        @Override public <T extends BlockEntity> GameEventListener getListener(ServerLevel l, T entity) {
            // An empty listener is enough, because the tests only count registrations.
            return new GameEventListener() {};
        }
    }

    static { Bootstrap.bootStrap(); }
    /**
     * Local packing of 1/1/2, the position hold(1) fills, used for the add, rebind and remove
     * calls.
     */
    static final short AT = CubePos.packLocal(1, 1, 2);
    final List<Object> ticks = new ArrayList<>();
    final Ticking block = new Ticking(), other = new Ticking();
    /**
     * Both blocks are valid for this type, so an entity made for block still ticks after the state
     * switches to other.
     */
    final BlockEntityType<BlockEntity> type = new BlockEntityType<>(BlockEntity::new, Set.of(block, other));
    final MinecraftServer server = new MinecraftServer();
    final TestLevel level = new TestLevel(server, 600);
    final Map<Short, BlockEntity> held = new HashMap<>();
    final LevelChunkSection section = new LevelChunkSection(new PalettedContainerFactory(List.of(Holder.direct(new Biome()))));
    /**
     * The cube is given held itself, so later puts and clear() change what the runtime sees.
     */
    final ResidentCube cube = new ResidentCube(CubePos.of(2, 5, 3), section, null, held);
    final CubeBlockEntityRuntime runtime = cube.blockEntityRuntime();

    /**
     * Puts block at x/1/2 in the section and stores a new block entity for that position in held,
     * replacing any earlier entry there.
     */
    BlockEntity hold(int x) {
        section.setBlockState(x, 1, 2, block.defaultBlockState());
        BlockEntity entity = type.create(new BlockPos(x, 1, 2), block.defaultBlockState());
        held.put(CubePos.packLocal(x, 1, 2), entity);
        return entity;
    }

    /**
     * Demands the cube's column and runs the single queued task; pollTask must report that it ran
     * one.
     */
    void loadColumn() {
        CompatibilityColumns.demand(level, cube.position());
        assertTrue(level.source.pollTask());
    }

    Set<GameEventListener> listeners() { return level.gameEventListenerRegistry().listeners(); }

    Map<BlockPos, BlockEntity> debug() { return level.debugSynchronizers().blockEntities(); }

    @Test
    void activationBindsEachBlockEntityAndDeactivationDropsThemAll() {
        loadColumn();
        BlockEntity a = hold(1), b = hold(2);
        runtime.activate(level, held);
        assertEquals(2, listeners().size());
        assertEquals(Set.of(a, b), Set.copyOf(debug().values()));
        level.tickBlockEntities();
        assertEquals(2, ticks.size());
        runtime.deactivate();
        level.tickBlockEntities();
        assertEquals(2, ticks.size());
        assertTrue(listeners().isEmpty() && debug().isEmpty());
    }

    @Test
    void addReplacesRemoveDropsRebindKeepsRegistration() {
        loadColumn();
        hold(1);
        runtime.activate(level, held);
        Set<GameEventListener> first = Set.copyOf(listeners());
        BlockEntity second = hold(1);
        second.setLevel(level);
        runtime.add(AT, second);
        assertEquals(1, listeners().size());
        assertNotEquals(first, listeners());
        assertEquals(Map.of(second.getBlockPos(), second), debug());
        runtime.rebind(AT, second);
        assertEquals(Map.of(second.getBlockPos(), second), debug());
        level.tickBlockEntities();
        assertEquals(List.of(List.of(block.defaultBlockState(), second)), ticks);
        runtime.remove(AT);
        level.tickBlockEntities();
        assertEquals(1, ticks.size());
        assertTrue(listeners().isEmpty() && debug().isEmpty());
    }

    @Test
    void tickerTicksWithTheOwnersStateUntilTheOwnerDropsItsBlockEntity() {
        BlockEntity entity = hold(1);
        runtime.activate(level, held);
        level.tickBlockEntities();
        section.setBlockState(1, 1, 2, other.defaultBlockState());
        level.tickBlockEntities();
        assertEquals(List.of(List.of(block.defaultBlockState(), entity), List.of(other.defaultBlockState(), entity)), ticks);
        section.setBlockState(1, 1, 2, Blocks.STONE.defaultBlockState());
        // System.err is redirected to a buffer so the log can be read, and it is restored in
        // finally.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            level.tickBlockEntities();
            level.tickBlockEntities();
        } finally {
            System.setErr(err);
        }
        // Splitting on the phrase gives two parts when it appears once, so the invalid stone state
        // is reported once across both passes and no tick is recorded.
        assertEquals(2, log.toString().split("invalid cube state").length);
        section.setBlockState(1, 1, 2, block.defaultBlockState());
        // With the owner's map emptied, the ticker stops even though the valid block is back, so
        // the count stays at two.
        held.clear();
        level.tickBlockEntities();
        assertEquals(2, ticks.size());
    }

    @Test
    void anotherLevelAndAnotherThreadAreRefused() {
        runtime.activate(level, held);
        TestLevel second = new TestLevel(server, 600);
        assertThrows(IllegalStateException.class, () -> runtime.activate(second, held));
        assertThrows(IllegalStateException.class, () -> runtime.isActiveIn(second));
        CompletableFuture<Void> off = CompletableFuture.runAsync(runtime::deactivate);
        assertInstanceOf(IllegalStateException.class, assertThrows(CompletionException.class, off::join).getCause());
    }

    @Test
    void listenerWaitsForItsColumnAndTheEndOfTickDrainBindsIt() {
        LevelCubeRepository.onLevelLoad(new TestLevel(server, 24));
        LevelCubeRepository.onLevelLoad(level);
        LevelCubeRepository.getIfPresentOrNull(level).add(cube);
        hold(1);
        runtime.activate(level, held);
        LevelCubeRepository.onEndLevelTick(level);
        assertTrue(listeners().isEmpty() && runtime.hasPendingListenerBinds());
        assertTrue(level.source.pollTask());
        LevelCubeRepository.onEndLevelTick(level);
        assertEquals(1, listeners().size());
        assertFalse(runtime.hasPendingListenerBinds());
        LevelCubeRepository.onLevelUnload(level);
        assertNull(LevelCubeRepository.getIfPresentOrNull(level));
    }
}
