package dev.mc3.server;

import java.util.concurrent.CompletableFuture;

/** Carried by a column's {@code SerializableChunkData}: the cube saves its encode must wait for. */
public interface StubSaveBarrierAccess {
    CompletableFuture<Void> mc3$stubSaveBarrier();
}
