package dev.mc3.server;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import org.slf4j.Logger;

/**
 * The load-shedding policy for the column-save path, kept free of any NBT/IO so the threshold and
 * the policy are unit-testable in isolation.
 *
 * <p>A proposed column store is shed when the level is cubic, the store is not part of a shutdown
 * flush, and {@link #MAX_ACTIVE_COLUMN_STORES} or more column stores are in flight. Shed columns
 * stay dirty and are retried by the next autosave.
 */
public final class ChunkSaveBackpressure {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The shedding floor: stores are shed while at least this many are in flight. */
    public static final int MAX_ACTIVE_COLUMN_STORES = 64;

    /** Rate-limits the shed warning: the first shed, then every 64th. */
    static final int WARN_EVERY_SHEDS = 64;

    private ChunkSaveBackpressure() {}

    /**
     * The shed decision for one column store about to be issued.
     *
     * @param cubicLevel whether the level is a cubic world
     * @param flushSaveAllInProgress whether this store is part of a shutdown flush
     * @param activeColumnStores column stores currently in flight
     * @return {@code true} iff the column must be shed instead of issued
     */
    public static boolean shouldShed(boolean cubicLevel, boolean flushSaveAllInProgress, int activeColumnStores) {
        return cubicLevel && !flushSaveAllInProgress && activeColumnStores >= MAX_ACTIVE_COLUMN_STORES;
    }

    /**
     * A meter that applies {@link #shouldShed} to every proposed column store, counts the sheds and
     * logs a rate-limited warning.
     */
    public static Meter meter() {
        return new Meter(LOGGER::warn);
    }

    /** {@link #meter()} with a capture sink standing in for the logger (test seam). */
    static Meter forTesting(ShedSink sink) {
        return new Meter(sink);
    }

    /** Where the rate-limited shed warning goes. */
    interface ShedSink {
        void warn(String message);
    }

    /** Shedding tally. */
    public static final class Meter {
        private final ShedSink sink;
        private long shed;

        private Meter(ShedSink sink) {
            this.sink = sink;
        }

        /**
         * Gate one proposed column store. Returns {@code true} iff it must be shed. Warns on the
         * first shed and every {@link #WARN_EVERY_SHEDS}th thereafter.
         */
        public boolean onProposedStore(boolean cubicLevel, boolean flushSaveAllInProgress, int activeColumnStores) {
            if (!shouldShed(cubicLevel, flushSaveAllInProgress, activeColumnStores)) return false;
            shed += 1;
            if (shed == 1 || shed % WARN_EVERY_SHEDS == 0) {
                sink.warn(String.format(Locale.ROOT,
                    "Chunk save backpressure shed column store #%d (%d stores in flight, cap %d); shed "
                        + "columns stay dirty and are retried by the next autosave, shutdown flush saves are "
                        + "never shed",
                    shed, activeColumnStores, MAX_ACTIVE_COLUMN_STORES));
            }
            return true;
        }

        /** Total stores shed since this meter was created. */
        public long shedTotal() {
            return shed;
        }
    }

    /** Save-backpressure counters exposed by the chunk cache. */
    public interface Stats {
        /** Column stores shed so far. */
        long mc3$shedColumnStores();

        /** Column stores currently in flight. */
        int mc3$activeColumnStores();
    }
}
