package dev.mc3.lighting;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.LightLayer;

/**
 * Opt-in telemetry of light-map copy cost. Disabled telemetry has no map reflection and records nothing.
 */
public final class LightMapCopyTelemetry {
    private static final String PROPERTY = "mc3.lightMapCopyTelemetry";
    /**
     * Read once at class load, so the system property must be set before this class is first used;
     * only "true", in any case, enables it.
     */
    private static final boolean ENABLED = Boolean.getBoolean(PROPERTY);
    private static final int METRIC_UNAVAILABLE = -1;

    private static volatile MethodHandle tableSizeHandle;
    private static volatile MethodHandle loadFactorHandle;
    private static volatile boolean metricsUnavailable;

    public static final Bucket BLOCK = new Bucket("block");
    public static final Bucket SKY = new Bucket("sky");

    private LightMapCopyTelemetry() {}

    public static boolean enabled() {
        return ENABLED;
    }

    public static void record(Bucket bucket, Long2ObjectOpenHashMap<?> map) {
        if (!ENABLED) return;
        int size = map.size();
        MethodHandle sizeHandle = tableSizeHandle;
        if (sizeHandle == null) sizeHandle = resolveHandles();
        if (sizeHandle == null) {
            bucket.record(size, METRIC_UNAVAILABLE, METRIC_UNAVAILABLE, 0f);
            return;
        }
        try {
            float loadFactor = (float) loadFactorHandle.invoke(map);
            // sourceSlots is the read int plus one; compactSlots adds one in the same way so the
            // two sums compare like for like.
            int sourceSlots = (int) sizeHandle.invoke(map) + 1;
            // For example, size 100 at load factor 0.75 gives ceil(133.3) = 134, which rounds up
            // to the power of two 256, so compactSlots is 257.
            int compactSlots = HashCommon.arraySize(size, loadFactor) + 1;
            bucket.record(size, sourceSlots, compactSlots, loadFactor);
        } catch (Throwable failure) {
            metricsUnavailable = true;
            bucket.record(size, METRIC_UNAVAILABLE, METRIC_UNAVAILABLE, 0f);
        }
    }

    private static synchronized MethodHandle resolveHandles() {
        // A failed lookup is permanent; later calls never retry and record size only.
        if (metricsUnavailable) return null;
        if (tableSizeHandle == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles
                        .privateLookupIn(Long2ObjectOpenHashMap.class, MethodHandles.lookup());
                loadFactorHandle = lookup.findGetter(Long2ObjectOpenHashMap.class, "f", float.class);
                tableSizeHandle = lookup.findGetter(Long2ObjectOpenHashMap.class, "n", int.class);
            } catch (Throwable failure) {
                tableSizeHandle = null;
                loadFactorHandle = null;
                metricsUnavailable = true;
                return null;
            }
        }
        return tableSizeHandle;
    }

    public static void recordPublication(LightLayer layer, int changedSections,
            int sectionsAffectedByLightUpdates, int mapSize) {
        if (!ENABLED) return;
        // Layers other than BLOCK and SKY are ignored.
        Bucket bucket = layer == LightLayer.BLOCK ? BLOCK : layer == LightLayer.SKY ? SKY : null;
        if (bucket != null) bucket.recordPublication(changedSections, sectionsAffectedByLightUpdates, mapSize);
    }

    public static String status() {
        // Returns an empty string when disabled, so callers can append the result unconditionally.
        if (!ENABLED) return "";
        return "block{" + BLOCK.status() + "},sky{" + SKY.status() + "}";
    }

    public static final class Bucket {
        private final String name;
        private final AtomicLong calls = new AtomicLong();
        private final AtomicLong sizeSum = new AtomicLong();
        private final AtomicLong sourceSlotsSum = new AtomicLong();
        private final AtomicLong compactSlotsSum = new AtomicLong();
        private final AtomicLong sourceSlotsMax = new AtomicLong();
        private final AtomicLong compactSlotsMax = new AtomicLong();
        private final AtomicInteger loadFactorBits = new AtomicInteger();
        private final AtomicInteger mixedLoadFactors = new AtomicInteger();

        private final AtomicLong publicationCount = new AtomicLong();
        private final AtomicLong changedSectionsSum = new AtomicLong();
        private final AtomicLong changedSectionsMax = new AtomicLong();
        private final AtomicLong sectionsAffectedByLightUpdatesSum = new AtomicLong();
        private final AtomicLong sectionsAffectedByLightUpdatesMax = new AtomicLong();
        private final AtomicLong mapSizeSum = new AtomicLong();
        private final AtomicLong mapSizeMax = new AtomicLong();

        Bucket(String name) {
            this.name = name;
        }

        /**
         * Each counter is read separately, so a snapshot taken during concurrent recording may mix
         * values from before and after a call.
         */
        public Metrics snapshot() {
            // Zero bits are reported as 0f, meaning no load factor has been recorded.
            int factorBits = loadFactorBits.get();
            return new Metrics(calls.get(), sizeSum.get(), sourceSlotsSum.get(), compactSlotsSum.get(),
                    sourceSlotsMax.get(), compactSlotsMax.get(),
                    factorBits == 0 ? 0f : Float.intBitsToFloat(factorBits), mixedLoadFactors.get() != 0);
        }

        public PublicationMetrics publicationSnapshot() {
            return new PublicationMetrics(publicationCount.get(), changedSectionsSum.get(), changedSectionsMax.get(),
                    sectionsAffectedByLightUpdatesSum.get(), sectionsAffectedByLightUpdatesMax.get(),
                    mapSizeSum.get(), mapSizeMax.get());
        }

        void record(int size, int sourceSlots, int compactSlots, float loadFactor) {
            calls.incrementAndGet();
            sizeSum.addAndGet(size);
            // Calls without slot data count toward calls and sizeSum only, so the slot sums can
            // cover fewer calls than calls reports.
            if (sourceSlots == METRIC_UNAVAILABLE) return;
            sourceSlotsSum.addAndGet(sourceSlots);
            compactSlotsSum.addAndGet(compactSlots);
            max(sourceSlotsMax, sourceSlots);
            max(compactSlotsMax, compactSlots);

            int bits = Float.floatToIntBits(loadFactor);
            int prior = loadFactorBits.get();
            // Zero bits mean no load factor has been seen yet. The first writer wins the CAS; a
            // loser rereads the value and compares against the winner's.
            if (prior == 0 && !loadFactorBits.compareAndSet(0, bits)) prior = loadFactorBits.get();
            // The mixed flag is sticky and is never cleared.
            if (prior != 0 && prior != bits) mixedLoadFactors.set(1);
        }

        void recordPublication(int changedSections, int sectionsAffectedByLightUpdates, int mapSize) {
            publicationCount.incrementAndGet();
            changedSectionsSum.addAndGet(changedSections);
            max(changedSectionsMax, changedSections);
            sectionsAffectedByLightUpdatesSum.addAndGet(sectionsAffectedByLightUpdates);
            max(sectionsAffectedByLightUpdatesMax, sectionsAffectedByLightUpdates);
            mapSizeSum.addAndGet(mapSize);
            max(mapSizeMax, mapSize);
        }

        String status() {
            long count = calls.get();
            int factorBits = loadFactorBits.get();
            // "mixed" is also printed when no load factor has been recorded.
            String factor = mixedLoadFactors.get() == 0 && factorBits != 0
                    ? String.format(Locale.ROOT, "%.3f", Float.intBitsToFloat(factorBits)) : "mixed";
            return "name=" + name
                    + ",calls=" + count
                    + ",sizeSum=" + sizeSum.get()
                    + ",sourceSlotsSum=" + sourceSlotsSum.get()
                    + ",compactSlotsSum=" + compactSlotsSum.get()
                    + ",sourceSlotsMax=" + sourceSlotsMax.get()
                    + ",compactSlotsMax=" + compactSlotsMax.get()
                    + ",loadFactor=" + factor
                    + ",publicationCount=" + publicationCount.get()
                    + ",changedSectionsSum=" + changedSectionsSum.get()
                    + ",changedSectionsMax=" + changedSectionsMax.get()
                    + ",sectionsAffectedByLightUpdatesSum=" + sectionsAffectedByLightUpdatesSum.get()
                    + ",sectionsAffectedByLightUpdatesMax=" + sectionsAffectedByLightUpdatesMax.get()
                    + ",mapSizeSum=" + mapSizeSum.get()
                    + ",mapSizeMax=" + mapSizeMax.get();
        }

        /**
         * Lock-free raise-only update that retries until the stored value is at least the given
         * value. Because every maximum starts at 0, a negative value never replaces it.
         */
        private static void max(AtomicLong target, long value) {
            long prior;
            do {
                prior = target.get();
                if (prior >= value) return;
            } while (!target.compareAndSet(prior, value));
        }

        public record Metrics(long calls, long sizeSum, long sourceSlotsSum, long compactSlotsSum,
                long sourceSlotsMax, long compactSlotsMax, float loadFactor, boolean mixedLoadFactors) {}

        public record PublicationMetrics(long publicationCount, long changedSectionsSum, long changedSectionsMax,
                long sectionsAffectedByLightUpdatesSum, long sectionsAffectedByLightUpdatesMax,
                long mapSizeSum, long mapSizeMax) {}
    }
}
