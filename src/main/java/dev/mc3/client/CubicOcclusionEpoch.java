package dev.mc3.client;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.client.RotatingSectionStorage;

/**
 * Orders occlusion publishers against cube edits. Snapshots are labelled with the epoch under a
 * global gate, and a result is published only while its captured epoch is still current.
 */
public final class CubicOcclusionEpoch {
    /** A copied, epoch-labelled set of empty section nodes. */
    public static final class EmptySectionSnapshot extends LongOpenHashSet {
        private final long capturedEpoch;

        public EmptySectionSnapshot(long capturedEpoch) {
            this.capturedEpoch = capturedEpoch;
        }

        public long capturedEpoch() {
            return this.capturedEpoch;
        }
    }

    private static final ReentrantLock GATE = new ReentrantLock();
    private static long epoch;

    private CubicOcclusionEpoch() {
    }

    /** Enters the epoch gate. */
    public static void lock() {
        GATE.lock();
    }

    /** Releases {@link #lock()}; call from {@code finally}. */
    public static void unlock() {
        GATE.unlock();
    }

    /** Captures the current epoch while holding the gate acquired by {@link #lock()}. */
    public static long capture() {
        if (!GATE.isHeldByCurrentThread()) {
            throw new IllegalStateException("occlusion epoch capture requires the gate");
        }
        return epoch;
    }

    /** Advances the epoch, invalidating previously captured ones; requires the gate. */
    public static long advance() {
        if (!GATE.isHeldByCurrentThread()) {
            throw new IllegalStateException("occlusion epoch advance requires the gate");
        }
        return ++epoch;
    }

    /**
     * Copies the members of {@code source} that belong to a section in {@code sections}, labelled
     * with the current epoch.
     */
    public static <T extends RotatingSectionStorage.Value> EmptySectionSnapshot boundedSnapshot(
        final LongOpenHashSet source,
        final RotatingSectionStorage<T> sections
    ) {
        GATE.lock();
        try {
            final EmptySectionSnapshot snapshot = new EmptySectionSnapshot(epoch);
            sections.forEach(section -> {
                final long node = section.getSectionNode();
                if (source.contains(node)) snapshot.add(node);
            });
            return snapshot;
        } finally {
            GATE.unlock();
        }
    }

    /** Publishes only while the caller's captured epoch is still current. */
    public static <T> boolean publish(
        final AtomicReference<T> target,
        final T value,
        final long capturedEpoch
    ) {
        GATE.lock();
        try {
            if (epoch != capturedEpoch) return false;
            target.set(value);
            return true;
        } finally {
            GATE.unlock();
        }
    }

    /** Compare-and-set that succeeds only while the captured epoch is still current. */
    public static <T> boolean compareAndSet(
        final AtomicReference<T> target,
        final T expected,
        final T update,
        final long capturedEpoch
    ) {
        GATE.lock();
        try {
            return epoch == capturedEpoch && target.compareAndSet(expected, update);
        } finally {
            GATE.unlock();
        }
    }
}
