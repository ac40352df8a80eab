/*
 * Meters column saves in ChunkMap and may refuse them when writes back up. Before each save, the
 * meter is given whether the level is cubic, whether a flushing saveAllChunks is running, and the
 * current activeChunkWrites count. If it answers true, save returns false without storing.
 * Separately, the asynchronous encode in save is chained after the chunk data's stub save barrier.
 * The Stats methods report the meter's shed total and the live write count.
 */
package dev.mc3.mixin.server;

import com.llamalad7.mixinextras.sugar.Local;

import dev.mc3.api.Cubic;
import dev.mc3.server.ChunkSaveBackpressure;
import dev.mc3.server.StubCoveredColumns;
import dev.mc3.server.StubSaveBarrierAccess;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Monitors column-write volume and sheds incidental vanilla stores when the region pipeline
 * falls behind.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapSaveBackpressureMixin implements ChunkSaveBackpressure.Stats {
    @Shadow @Final
    private ServerLevel level;

    @Shadow @Final
    private AtomicInteger activeChunkWrites;

    /**
     * True only during a saveAllChunks(true) call, between its HEAD and RETURN hooks; it lets the
     * meter tell a flushing save-all apart from incidental stores.
     */
    @Unique private boolean mc3$flushSaveAllInProgress;

    /**
     * One meter per ChunkMap; it keeps the running count of shed stores read by
     * mc3$shedColumnStores.
     */
    @Unique private final ChunkSaveBackpressure.Meter mc3$meter = ChunkSaveBackpressure.meter();

    @Inject(method = "saveAllChunks", at = @At("HEAD"))
    private void mc3$beginSaveAll(boolean flushStorage, CallbackInfo ci) {
        this.mc3$flushSaveAllInProgress = flushStorage;
    }

    @Inject(method = "saveAllChunks", at = @At("RETURN"))
    private void mc3$endSaveAll(boolean flushStorage, CallbackInfo ci) {
        this.mc3$flushSaveAllInProgress = false;
    }

    @Redirect(
            method = "save",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Ljava/util/concurrent/CompletableFuture;supplyAsync"
                                            + "(Ljava/util/function/Supplier;Ljava/util/concurrent/Executor;)"
                                            + "Ljava/util/concurrent/CompletableFuture;"))
    private <T> CompletableFuture<T> mc3$encodeAfterStubSaves(
            Supplier<T> encode, Executor executor, @Local SerializableChunkData chunk) {
        // @Local captures the SerializableChunkData built earlier in save; the cast needs
        // SerializableChunkData to implement StubSaveBarrierAccess.
        CompletableFuture<Void> barrier = ((StubSaveBarrierAccess) chunk).mc3$stubSaveBarrier();
        // The encode is not submitted to the executor directly; StubCoveredColumns schedules it
        // once the barrier future completes.
        return StubCoveredColumns.encodeAfterSaveBarrier(barrier, encode, executor);
    }

    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void mc3$shedStoreWhenBacklogged(
            ChunkAccess chunk, CallbackInfoReturnable<Boolean> cir) {
        // A true answer makes save report false, so the column counts as not stored.
        if (this.mc3$meter.onProposedStore(
                Cubic.isCubic(this.level),
                this.mc3$flushSaveAllInProgress,
                this.activeChunkWrites.get())) {
            cir.setReturnValue(false);
        }
    }

    @Override
    public long mc3$shedColumnStores() {
        return this.mc3$meter.shedTotal();
    }

    @Override
    public int mc3$activeColumnStores() {
        // Read live from vanilla's activeChunkWrites counter rather than kept by the meter.
        return this.activeChunkWrites.get();
    }
}
