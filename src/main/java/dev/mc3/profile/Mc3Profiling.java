package dev.mc3.profile;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/** Per-metric call, time and item totals, summarised for the client profiler. */
public final class Mc3Profiling {
    /** What is measured. */
    public enum Metric {
        CLIENT_RENDER_RECENTER
    }

    private static final Map<Metric, long[]> TOTALS = new EnumMap<>(Metric.class);

    private Mc3Profiling() {
    }

    /** The start stamp for {@link #record}. */
    public static long begin() {
        return System.nanoTime();
    }

    /** Adds one call that started at {@code started} and handled {@code items}; {@code detail} is not kept. */
    public static void record(Metric metric, long started, int items, Object detail) {
        long nanos = System.nanoTime() - started;
        synchronized (TOTALS) {
            long[] totals = TOTALS.computeIfAbsent(metric, ignored -> new long[3]);
            totals[0]++;
            totals[1] += nanos;
            totals[2] += items;
        }
    }

    /** One entry per recorded metric: calls, milliseconds and items; empty when nothing was recorded. */
    public static String summary() {
        StringBuilder summary = new StringBuilder();
        synchronized (TOTALS) {
            TOTALS.forEach((metric, totals) -> summary.append(summary.isEmpty() ? "" : ", ")
                    .append(String.format(Locale.ROOT, "%s{calls=%d,ms=%.1f,items=%d}",
                            metric, totals[0], totals[1] / 1_000_000.0, totals[2])));
        }
        return summary.toString();
    }

    public static void reset() {
        synchronized (TOTALS) {
            TOTALS.clear();
        }
    }
}
