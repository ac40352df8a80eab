/*
 * Reports the progress of one level's flush through a Sink. expect sets the cube total once and
 * logs a start line. Each onSaveComplete counts one save and logs at most one progress line per
 * ten seconds. finish logs a single complete or failed line. The three mutators are synchronized
 * on the instance and do nothing after finish. onSaveComplete and finish also do nothing until
 * expect has set a positive total. Time comes from the injected nanoTime supplier, which is read
 * at construction as the start time.
 */
package dev.mc3.server;

import java.util.Locale;
import java.util.function.LongSupplier;

/** Coalesced progress reporting for one level's flush. */
final class FlushProgress {
    static final long LOG_INTERVAL_NANOS = 10_000_000_000L;

    interface Sink {
        void info(String message);
    }

    private final Sink sink;
    private final LongSupplier nanoTime;
    private final String levelLabel;
    private final long startedNanos;
    /**
     * A value of -1 means expect has not run yet; 0 means there is nothing to flush, which
     * silences all later lines.
     */
    private int total = -1;
    private int completed;
    private long lastLogNanos;
    private boolean finished;

    private FlushProgress(final Sink sink, final LongSupplier nanoTime, final String levelLabel) {
        this.sink = sink;
        this.nanoTime = nanoTime;
        this.levelLabel = levelLabel;
        this.startedNanos = nanoTime.getAsLong();
        this.lastLogNanos = startedNanos;
    }

    static FlushProgress started(final Sink sink, final LongSupplier nanoTime, final String levelLabel) {
        return new FlushProgress(sink, nanoTime, levelLabel);
    }

    synchronized void expect(final int expectedTotal) {
        // Only the first expect call takes effect; later calls, and calls after finish, are
        // dropped.
        if (finished || total >= 0) return;
        total = expectedTotal;
        if (expectedTotal == 0) return;
        sink.info(String.format(Locale.ROOT, "MC3-FLUSH-START level=%s cubes=%d", levelLabel, expectedTotal));
    }

    synchronized void onSaveComplete() {
        if (finished || total <= 0) return;
        completed++;
        final long now = nanoTime.getAsLong();
        // The last save gets no progress line because finish reports it. With the last log at 0, a
        // save at 12 s logs and moves the window to 12 s, while one at 19 s does not log.
        if (completed < total && now - lastLogNanos >= LOG_INTERVAL_NANOS) {
            lastLogNanos = now;
            sink.info(String.format(Locale.ROOT,
                    "MC3-FLUSH-PROGRESS level=%s cubes=%d/%d rate=%.1f cubes/s elapsed=%.1fs",
                    levelLabel, completed, total, rate(now), elapsedSeconds(now)));
        }
    }

    synchronized void finish(final boolean failed) {
        // finished is set before logging, so a repeated finish returns early.
        if (finished || total <= 0) return;
        finished = true;
        final long now = nanoTime.getAsLong();
        if (failed) {
            sink.info(String.format(Locale.ROOT, "MC3-FLUSH-FAILED level=%s cubes=%d/%d elapsed=%.1fs",
                    levelLabel, completed, total, elapsedSeconds(now)));
        } else {
            sink.info(String.format(Locale.ROOT,
                    "MC3-FLUSH-COMPLETE level=%s cubes=%d/%d rate=%.1f cubes/s elapsed=%.1fs",
                    levelLabel, completed, total, rate(now), elapsedSeconds(now)));
        }
    }

    private double rate(final long now) {
        // Elapsed time is floored at one millisecond to avoid dividing by zero; for example, 500
        // cubes over 20 s gives 25.0 cubes/s.
        return completed / Math.max(0.001D, elapsedSeconds(now));
    }

    private double elapsedSeconds(final long now) {
        return (now - startedNanos) / 1_000_000_000.0D;
    }
}
