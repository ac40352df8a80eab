/*
 * Tracks, for one resident cube, the block entities that are live in a server level: their
 * game-event listeners, their debug-synchronizer registrations and their tickers, each keyed by a
 * packed local short. activate attaches a whole snapshot and deactivate detaches everything, while
 * add, remove and rebind adjust one slot in between. Every call that changes state while a level
 * is active first checks that it runs on that level's server thread. Each slot registers one
 * RebindableTicker with the level, and later changes swap its delegate instead of adding another
 * ticker. Listeners wait in a pending map until the compatibility columns around the cube load,
 * and bindPendingListeners then moves them into the live map.
 */
package dev.mc3.server;

import dev.mc3.Mc3;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;
import net.minecraft.world.level.gameevent.GameEventListener;

import org.jetbrains.annotations.Nullable;

/** Server-level block-entity listener and ticker ownership for one loaded cube. */
final class CubeBlockEntityRuntime {
    /**
     * Delegate for detached slots: tick does nothing and isRemoved is always true, so the level's
     * ticking loop treats the wrapper as finished.
     */
    private static final TickingBlockEntity NULL_TICKER =
            new TickingBlockEntity() {
                @Override public void tick() {}
                @Override public boolean isRemoved() { return true; }
                @Override public BlockPos getPos() { return BlockPos.ZERO; }
                @Override public String getType() { return "<null>"; }
            };

    private final ResidentCube owner;
    /**
     * One wrapper per slot, added to the level only once; removing the entry alone would leave the
     * level ticking the old delegate.
     */
    private final Map<Short, RebindableTicker> tickers = new HashMap<>();
    private final Map<Short, DynamicGameEventListener<GameEventListener>> listeners = new HashMap<>();
    /**
     * Entities announced through onBlockEntityAdded, kept so their debug entries can be dropped by
     * position later.
     */
    private final Map<Short, BlockEntity> registeredBlockEntities = new HashMap<>();
    /**
     * Listeners already created but not yet added to the level, waiting for the compatibility
     * columns to load.
     */
    private final Map<Short, DynamicGameEventListener<GameEventListener>> pendingListeners =
            new HashMap<>();
    /**
     * Null while inactive; each BoundTicker compares its captured level against this field to
     * notice deactivation.
     */
    private @Nullable ServerLevel level;

    CubeBlockEntityRuntime(final ResidentCube owner) {
        this.owner = Objects.requireNonNull(owner, "owner");
    }

    /**
     * Returns false when inactive and true only for the current level; being active in a different
     * level throws instead of returning false.
     */
    boolean isActiveIn(final ServerLevel level) {
        final ServerLevel requested = Objects.requireNonNull(level, "level");
        requireServerThread(requested);
        if (this.level != null && this.level != requested) {
            throw new IllegalStateException(
                    "Cube " + owner.position() + " is already active in another level");
        }
        return this.level == requested;
    }

    void activate(final ServerLevel level, final Map<Short, BlockEntity> blockEntities) {
        final ServerLevel activating = Objects.requireNonNull(level, "level");
        final Map<Short, BlockEntity> snapshot = Objects.requireNonNull(blockEntities, "blockEntities");
        requireServerThread(activating);
        // Activating again in the same level is a no-op, so the snapshot's entities are not bound
        // twice.
        if (this.level == activating) return;
        if (this.level != null) {
            throw new IllegalStateException(
                    "Cube " + owner.position() + " is already active in another level");
        }
        this.level = activating;
        // The level is set and the removed flag cleared before binding, because BoundTicker.tick
        // skips entities that are removed or have no level.
        for (final Map.Entry<Short, BlockEntity> entry : snapshot.entrySet()) {
            final BlockEntity blockEntity = entry.getValue();
            blockEntity.setLevel(activating);
            blockEntity.clearRemoved();
            bindListener(entry.getKey(), blockEntity, activating);
            notifyAdded(entry.getKey(), blockEntity, activating);
            bindTicker(entry.getKey(), blockEntity, activating);
        }
    }

    /**
     * No-op when inactive, so calling it twice is harmless; the thread check runs only when there
     * is something to detach.
     */
    void deactivate() {
        final ServerLevel activeLevel = level;
        if (activeLevel == null) return;
        requireServerThread(activeLevel);
        for (final DynamicGameEventListener<GameEventListener> listener : listeners.values()) {
            listener.remove(activeLevel);
        }
        listeners.clear();
        pendingListeners.clear();
        for (final BlockEntity blockEntity : registeredBlockEntities.values()) {
            activeLevel.debugSynchronizers().dropBlockEntity(blockEntity.getBlockPos());
        }
        registeredBlockEntities.clear();
        // Wrappers stay registered with the level but point at NULL_TICKER, which reports itself
        // removed.
        for (final RebindableTicker ticker : tickers.values()) {
            ticker.rebind(NULL_TICKER);
        }
        tickers.clear();
        // Cleared last; any BoundTicker still held elsewhere now sees a level mismatch and stops
        // ticking.
        this.level = null;
    }

    /**
     * Unlike remove and rebind, this throws when the cube is inactive.
     */
    void add(final short packedLocal, final BlockEntity blockEntity) {
        final BlockEntity actual = Objects.requireNonNull(blockEntity, "blockEntity");
        final ServerLevel activeLevel = requireActiveLevel();
        // Clears the slot first so a replaced entity's listener, debug entry and ticker do not
        // linger; because the wrapper is removed too, bindTicker registers a new one.
        removeBindings(packedLocal, activeLevel);
        bindListener(packedLocal, actual, activeLevel);
        notifyAdded(packedLocal, actual, activeLevel);
        bindTicker(packedLocal, actual, activeLevel);
    }

    /**
     * Silently ignored while inactive, since deactivate has already detached everything.
     */
    void remove(final short packedLocal) {
        final ServerLevel activeLevel = level;
        if (activeLevel == null) return;
        requireServerThread(activeLevel);
        removeBindings(packedLocal, activeLevel);
    }

    /**
     * Keeps the debug registration and reuses the slot's ticker wrapper: only the listener is
     * replaced and the ticker delegate swapped, and onBlockEntityAdded is not called.
     */
    void rebind(final short packedLocal, final BlockEntity blockEntity) {
        final BlockEntity actual = Objects.requireNonNull(blockEntity, "blockEntity");
        final ServerLevel activeLevel = level;
        if (activeLevel == null) return;
        requireServerThread(activeLevel);
        removeListener(packedLocal, activeLevel);
        pendingListeners.remove(packedLocal);
        bindListener(packedLocal, actual, activeLevel);
        bindTicker(packedLocal, actual, activeLevel);
    }

    void refreshDebugRegistration(final short packedLocal) {
        final ServerLevel activeLevel = requireActiveLevel();
        final BlockEntity registered = registeredBlockEntities.get(packedLocal);
        // Only entities already announced are re-announced; the maps are left unchanged.
        if (registered == null) return;
        // Re-run the normal registration notification.
        activeLevel.onBlockEntityAdded(registered);
    }

    private void removeBindings(final short packedLocal, final ServerLevel activeLevel) {
        removeListener(packedLocal, activeLevel);
        pendingListeners.remove(packedLocal);
        final BlockEntity registered = registeredBlockEntities.remove(packedLocal);
        if (registered != null) {
            activeLevel.debugSynchronizers().dropBlockEntity(registered.getBlockPos());
        }
        final RebindableTicker ticker = tickers.remove(packedLocal);
        if (ticker != null) ticker.rebind(NULL_TICKER);
    }

    private void notifyAdded(final short packedLocal, final BlockEntity blockEntity,
            final ServerLevel activeLevel) {
        final BlockEntity previous =
                registeredBlockEntities.put(packedLocal, blockEntity);
        // The same instance put twice keeps its debug entry, and only a different previous entity
        // is dropped, by its own position.
        if (previous != null && previous != blockEntity) {
            activeLevel.debugSynchronizers().dropBlockEntity(previous.getBlockPos());
        }
        activeLevel.onBlockEntityAdded(blockEntity);
    }

    private void removeListener(final short packedLocal, final ServerLevel activeLevel) {
        final DynamicGameEventListener<GameEventListener> listener = listeners.remove(packedLocal);
        if (listener != null) listener.remove(activeLevel);
    }

    private void bindListener(final short packedLocal, final BlockEntity blockEntity,
            final ServerLevel activeLevel) {
        final BlockState state = blockEntity.getBlockState();
        // Only blocks implementing EntityBlock that return a non-null listener get one; the rest
        // are left without a listener.
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) return;
        final GameEventListener listener = entityBlock.getListener(activeLevel, blockEntity);
        if (listener == null) return;
        // Until the compatibility columns around the cube are loaded, keep the listener pending
        // and let the repository finish the bind later.
        final DynamicGameEventListener<GameEventListener> dynamic =
                new DynamicGameEventListener<>(listener);
        // Columns already loaded: the listener is added to the level at once.
        if (CompatibilityColumns.isLoaded(activeLevel, owner.position())) {
            dynamic.add(activeLevel);
            listeners.put(packedLocal, dynamic);
            return;
        }
        // Otherwise the listener waits, the columns are requested, and the repository, if present,
        // is asked to finish the bind later; without one it stays pending until
        // bindPendingListeners runs.
        pendingListeners.put(packedLocal, dynamic);
        CompatibilityColumns.demand(activeLevel, owner.position());
        final LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(activeLevel);
        if (repository != null) repository.deferListenerBind(owner.position());
    }

    boolean hasPendingListenerBinds() {
        return !pendingListeners.isEmpty();
    }

    /** Finish listener registrations that were waiting for the compatibility columns to load. */
    void bindPendingListeners() {
        if (pendingListeners.isEmpty()) return;
        final ServerLevel activeLevel = level;
        // With no active level the pending listeners can never be added, so they are discarded.
        if (activeLevel == null) {
            pendingListeners.clear();
            return;
        }
        requireServerThread(activeLevel);
        if (!CompatibilityColumns.isLoaded(activeLevel, owner.position())) {
            // Request the columns again and retry on a later drain.
            CompatibilityColumns.demand(activeLevel, owner.position());
            return;
        }
        // Every pending listener is added to the level and moved into the live map, so deactivate
        // and removeListener can reach it.
        for (final Map.Entry<Short, DynamicGameEventListener<GameEventListener>> pending :
                pendingListeners.entrySet()) {
            pending.getValue().add(activeLevel);
            listeners.put(pending.getKey(), pending.getValue());
        }
        pendingListeners.clear();
    }

    private void bindTicker(final short packedLocal, final BlockEntity blockEntity,
            final ServerLevel activeLevel) {
        final BlockState state = blockEntity.getBlockState();
        @SuppressWarnings("unchecked")
        final @Nullable BlockEntityTicker<BlockEntity> ticker =
                state.getTicker(activeLevel, (BlockEntityType<BlockEntity>) blockEntity.getType());
        // A state that no longer ticks detaches any existing wrapper instead of leaving the old
        // delegate running.
        if (ticker == null) {
            final RebindableTicker removed = tickers.remove(packedLocal);
            if (removed != null) removed.rebind(NULL_TICKER);
            return;
        }

        final TickingBlockEntity bound =
                new BoundTicker(packedLocal, blockEntity, ticker, activeLevel);
        final RebindableTicker existing = tickers.get(packedLocal);
        // Swapping the delegate avoids registering a second ticker with the level for the same
        // slot.
        if (existing != null) {
            existing.rebind(bound);
            return;
        }
        final RebindableTicker rebindable = new RebindableTicker(bound);
        tickers.put(packedLocal, rebindable);
        activeLevel.addBlockEntityTicker(rebindable);
    }

    private ServerLevel requireActiveLevel() {
        final ServerLevel activeLevel = level;
        if (activeLevel == null) {
            throw new IllegalStateException("Cube " + owner.position() + " has no active block-entity level");
        }
        requireServerThread(activeLevel);
        return activeLevel;
    }

    /**
     * Compares against the given level's server thread; every path that changes live bindings goes
     * through this check.
     */
    private static void requireServerThread(final ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException(
                    "Cube block-entity runtime may only change on the server thread");
        }
    }

    /**
     * Ticks one block entity with the level and ticker captured at bind time, and reports itself
     * removed once that binding no longer matches the runtime.
     */
    private final class BoundTicker implements TickingBlockEntity {
        private final short packedLocal;
        private final BlockEntity blockEntity;
        private final BlockEntityTicker<BlockEntity> ticker;
        private final ServerLevel level;
        private boolean loggedInvalidBlockState;

        private BoundTicker(final short packedLocal, final BlockEntity blockEntity,
                final BlockEntityTicker<BlockEntity> ticker, final ServerLevel level) {
            this.packedLocal = packedLocal;
            this.blockEntity = blockEntity;
            this.ticker = ticker;
            this.level = level;
        }

        /**
         * Skips without ticking when the entity is removed, has no level, or the runtime has moved
         * away from the captured level.
         */
        @Override public void tick() {
            if (blockEntity.isRemoved() || !blockEntity.hasLevel()
                    || CubeBlockEntityRuntime.this.level != level) return;
            final @Nullable BlockState state =
                    CubeBlockEntityRuntime.this.owner.blockEntityTickerState(packedLocal, blockEntity);
            // The owner may have no state for this slot; the tick is then skipped, and isRemoved
            // reports true for the same case.
            if (state == null) return;
            if (!blockEntity.getType().isValid(state)) {
                // Logs once per run of invalid states; a successful tick resets the flag, so
                // invalid, invalid, valid, invalid logs twice.
                if (!loggedInvalidBlockState) {
                    loggedInvalidBlockState = true;
                    Mc3.LOGGER.warn(
                            "Block entity {} at {} has invalid cube state {} for ticking",
                            getType(), getPos(), state);
                }
                return;
            }
            final ProfilerFiller profiler = Profiler.get();
            profiler.push(this::getType);
            try {
                ticker.tick(level, blockEntity.getBlockPos(), state, blockEntity);
                loggedInvalidBlockState = false;
            } catch (final Throwable throwable) {
                final CrashReport report =
                        CrashReport.forThrowable(throwable, "Ticking cubic block entity");
                blockEntity.fillCrashReportCategory(report.addCategory("Cubic block entity being ticked"));
                throw new ReportedException(report);
            } finally {
                profiler.pop();
            }
        }

        /**
         * Unlike tick, this does not check hasLevel; a missing owner state alone is enough to
         * report removal.
         */
        @Override public boolean isRemoved() {
            return blockEntity.isRemoved() || CubeBlockEntityRuntime.this.level != level
                    || CubeBlockEntityRuntime.this.owner.blockEntityTickerState(packedLocal, blockEntity)
                            == null;
        }

        @Override public BlockPos getPos() { return blockEntity.getBlockPos(); }
        @Override public String getType() {
            return blockEntity.typeHolder().getRegisteredName();
        }

        @Override public String toString() {
            return getType() + " @ " + getPos();
        }
    }

    /**
     * Forwards every call to a delegate that is never null; rebind replaces it in place while the
     * level keeps the same registered object.
     */
    private static final class RebindableTicker implements TickingBlockEntity {
        private TickingBlockEntity delegate;

        private RebindableTicker(final TickingBlockEntity delegate) {
            this.delegate = Objects.requireNonNull(delegate, "delegate");
        }

        private void rebind(final TickingBlockEntity replacement) {
            delegate = Objects.requireNonNull(replacement, "delegate");
        }

        @Override public void tick() { delegate.tick(); }
        @Override public boolean isRemoved() { return delegate.isRemoved(); }
        @Override public BlockPos getPos() { return delegate.getPos(); }
        @Override public String getType() { return delegate.getType(); }
        @Override public String toString() { return delegate.toString(); }
    }
}
