package dev.mc3.mixin.server;

import dev.mc3.server.StubSaveBarrierAccess;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Gives each column's save data its save barrier; a fresh column has no cube save pending, so it starts completed. */
@Mixin(SerializableChunkData.class)
public abstract class SerializableChunkDataStubSaveBarrierMixin implements StubSaveBarrierAccess {
    @Unique private final CompletableFuture<Void> mc3$stubSaveBarrier = CompletableFuture.completedFuture(null);

    @Override
    public CompletableFuture<Void> mc3$stubSaveBarrier() {
        return this.mc3$stubSaveBarrier;
    }
}
