/*
 * Tests the start, progress, complete and failed lines a level flush writes, using a list as the
 * sink and an adjustable clock that starts at 1000.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class FlushProgressTest {
    private final List<String> lines = new ArrayList<>();
    private final AtomicLong clock = new AtomicLong(1_000L);

    @Test
    void startProgressAfterTheIntervalAndComplete() {
        FlushProgress progress = FlushProgress.started(lines::add, clock::get, "overworld");
        progress.expect(3);
        assertEquals(List.of("MC3-FLUSH-START level=overworld cubes=3"), lines);
        progress.onSaveComplete();
        assertEquals(1, lines.size());
        clock.addAndGet(FlushProgress.LOG_INTERVAL_NANOS);
        progress.onSaveComplete();
        assertEquals("MC3-FLUSH-PROGRESS level=overworld cubes=2/3 rate=0.2 cubes/s elapsed=10.0s", lines.get(1));
        progress.onSaveComplete();
        progress.finish(false);
        progress.finish(true);
        assertEquals(3, lines.size());
        assertTrue(lines.get(2).startsWith("MC3-FLUSH-COMPLETE level=overworld cubes=3/3 rate=0.3 cubes/s"));
    }

    @Test
    void failedLineAndNothingForZeroCubes() {
        FlushProgress failed = FlushProgress.started(lines::add, clock::get, "nether");
        failed.expect(2);
        failed.onSaveComplete();
        failed.finish(true);
        assertEquals("MC3-FLUSH-FAILED level=nether cubes=1/2 elapsed=0.0s", lines.get(1));

        lines.clear();
        FlushProgress empty = FlushProgress.started(lines::add, clock::get, "end");
        empty.expect(0);
        empty.onSaveComplete();
        empty.finish(false);
        assertEquals(List.of(), lines);
    }
}
