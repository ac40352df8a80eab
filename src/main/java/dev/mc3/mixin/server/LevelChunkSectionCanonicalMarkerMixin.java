/*
 * Adds to every chunk section two flags that can only be set, never cleared here, and a running
 * balance of acquire minus release calls. The acquire and release hooks first update the balance.
 * They then cancel the section's own locking when CanonicalChunkSections.skipsThreadingLock
 * decides the section skips it. The counter therefore keeps counting for sections whose lock is
 * skipped.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.CanonicalChunkSections;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Carries the canonical-shared and windowed-placeholder flags and counts the section's open acquires. Shared
 * sections and placeholders skip the container lock: many columns, stepped by many threads, hold them.
 */
@Mixin(LevelChunkSection.class)
public abstract class LevelChunkSectionCanonicalMarkerMixin implements CanonicalChunkSections.Metadata {
    /**
     * Volatile, so a flag set on one thread is seen by others without any lock.
     */
    @Unique private volatile boolean mc3$canonicalShared;
    @Unique private volatile boolean mc3$windowedPlaceholder;
    /**
     * The net balance: each acquire adds one and each release subtracts one. For example, two
     * acquires and one release leave 1.
     */
    @Unique private final AtomicInteger mc3$acquireCount = new AtomicInteger();

    /**
     * Cancellable, so cancelling returns before the section's own lock is taken.
     */
    @Inject(method = "acquire", at = @At("HEAD"), cancellable = true)
    private void mc3$countAcquire(CallbackInfo ci) {
        mc3$acquireCount.incrementAndGet();
        // The count is taken before the check, so an acquire still counts when its lock is
        // skipped.
        if (CanonicalChunkSections.skipsThreadingLock((LevelChunkSection) (Object) this)) ci.cancel();
    }

    @Inject(method = "release", at = @At("HEAD"), cancellable = true)
    private void mc3$countRelease(CallbackInfo ci) {
        // A release with no matching acquire takes the balance below zero.
        mc3$acquireCount.decrementAndGet();
        if (CanonicalChunkSections.skipsThreadingLock((LevelChunkSection) (Object) this)) ci.cancel();
    }

    @Override
    public boolean mc3$isCanonicalShared() {
        return mc3$canonicalShared;
    }

    @Override
    public void mc3$markCanonicalShared() {
        mc3$canonicalShared = true;
    }

    /**
     * Zero means every acquire since the section was built has been matched by a release.
     */
    @Override
    public int mc3$getCanonicalAcquireCount() {
        return mc3$acquireCount.get();
    }

    @Override
    public boolean mc3$isWindowedPlaceholder() {
        return mc3$windowedPlaceholder;
    }

    @Override
    public void mc3$markWindowedPlaceholder() {
        mc3$windowedPlaceholder = true;
    }
}
