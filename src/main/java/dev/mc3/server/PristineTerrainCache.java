package dev.mc3.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Terrain sections as noise and carving left them, generated a batch of cubes at a time. Each batch is
 * generated once even when several threads ask for it; the oldest sections leave past the bound.
 */
public final class PristineTerrainCache {
    private final Map<Long, CompletableFuture<List<LevelChunkSection>>> sections;

    public PristineTerrainCache(int maxSections) {
        this.sections = new LinkedHashMap<>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, CompletableFuture<List<LevelChunkSection>>> eldest) {
                return size() > maxSections;
            }
        };
    }

    /** The section under {@code key}, one of {@code batchKeys}; generates the whole batch when it is missing. */
    public LevelChunkSection sectionBatch(long key, long[] batchKeys,
            Supplier<CompletableFuture<List<LevelChunkSection>>> batch) {
        CompletableFuture<List<LevelChunkSection>> pending;
        CompletableFuture<List<LevelChunkSection>> generating = null;
        synchronized (sections) {
            pending = sections.get(key);
            if (pending == null) {
                pending = generating = new CompletableFuture<>();
                for (long batchKey : batchKeys) sections.put(batchKey, generating);
            }
        }
        if (generating != null) {
            try {
                generating.complete(batch.get().join());
            } catch (RuntimeException failure) {
                synchronized (sections) {
                    for (long batchKey : batchKeys) sections.remove(batchKey, generating);
                }
                generating.completeExceptionally(failure);
            }
        }
        int row = 0;
        while (batchKeys[row] != key) row++;
        return pending.join().get(row);
    }
}
