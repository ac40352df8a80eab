package dev.mc3.server;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/** Saving of columns whose content the cube store covers. */
public final class StubCoveredColumns {
    private StubCoveredColumns() {
    }

    /** Runs {@code encode} on {@code executor} once {@code barrier} completes (normally or not). */
    public static <T> CompletableFuture<T> encodeAfterSaveBarrier(CompletableFuture<Void> barrier, Supplier<T> encode,
            Executor executor) {
        return barrier.handleAsync((ignored, failure) -> encode.get(), executor);
    }
}
