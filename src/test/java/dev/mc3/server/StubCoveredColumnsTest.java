/*
 * Checks that encodeAfterSaveBarrier waits for the barrier future, then queues its encode task on
 * the given executor instead of running it at once, and completes with that task's result.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class StubCoveredColumnsTest {
    @Test
    void encodeWaitsForTheSaveBarrierThenRunsOnTheExecutor() {
        CompletableFuture<Void> barrier = new CompletableFuture<>();
        List<Runnable> executor = new ArrayList<>();
        CompletableFuture<String> encoded =
                StubCoveredColumns.encodeAfterSaveBarrier(barrier, () -> "column", executor::add);
        assertTrue(executor.isEmpty());
        barrier.complete(null);
        // The executor only stores the task, so nothing has run yet.
        assertFalse(encoded.isDone());
        executor.getFirst().run();
        assertEquals("column", encoded.join());
    }
}
