/*
 * Exposes ServerChunkCache's getChunkFutureMainThread, which returns a future for the column at
 * column coordinates x and z at the given status.
 */
package dev.mc3.mixin.server;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reaches {@code ServerChunkCache.getChunkFutureMainThread}, which asks for a column to be loaded. */
@Mixin(ServerChunkCache.class)
public interface ServerChunkCacheChunkFutureInvoker {
    /**
     * Mixin implements this on ServerChunkCache, so callers cast the cache to this interface; the
     * mc3$ prefix avoids clashing with the cache's own names.
     */
    @Invoker("getChunkFutureMainThread")
    CompletableFuture<ChunkAccess> mc3$getChunkFutureMainThread(int x, int z, ChunkStatus status, boolean create);
}
