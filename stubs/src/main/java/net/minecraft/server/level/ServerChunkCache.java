/** Stand-in for Minecraft's ServerChunkCache: the columns a server level has loaded, and the loads asked of it. */
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
    private final ServerLevel level;
    private final PalettedContainerFactory containerFactory =
            new PalettedContainerFactory(List.of(Holder.direct(new Biome())));
    private final Map<Long, ChunkAccess> loaded = new HashMap<>();
    private final Map<Long, CompletableFuture<ChunkAccess>> scheduled = new LinkedHashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The column at x/z if it is loaded, else null. */
    public ChunkAccess getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.pack(x, z));
    }

    /**
     * Private in Minecraft (MC³ reaches it through an invoker mixin): the column at x/z once loaded; {@code create}
     * schedules its load, else a column not loaded completes with null. Every load here is a full one.
     */
    protected CompletableFuture<ChunkAccess> getChunkFutureMainThread(int x, int z, ChunkStatus status,
            boolean create) {
        ChunkAccess chunk = getChunkNow(x, z);
        if (chunk != null || !create) return CompletableFuture.completedFuture(chunk);
        return scheduled.computeIfAbsent(ChunkPos.pack(x, z), key -> new CompletableFuture<>());
    }

    /** Runs the oldest scheduled load (an empty column of the level's height); false when none waits. */
    public boolean pollTask() {
        Iterator<Map.Entry<Long, CompletableFuture<ChunkAccess>>> waiting = scheduled.entrySet().iterator();
        if (!waiting.hasNext()) return false;
        Map.Entry<Long, CompletableFuture<ChunkAccess>> load = waiting.next();
        waiting.remove();
        long key = load.getKey();
        ChunkAccess chunk = new ChunkAccess(new ChunkPos(ChunkPos.getX(key), ChunkPos.getZ(key)), level,
                containerFactory) {
        };
        loaded.put(key, chunk);
        load.getValue().complete(chunk);
        return true;
    }
}
