/*
 * Checks for and requests the chunk column under a cube position, using only its x and z, through
 * the server chunk cache.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.mixin.server.ServerChunkCacheChunkFutureInvoker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.status.ChunkStatus;

final class CompatibilityColumns {
    private CompatibilityColumns() {
    }

    static boolean isLoaded(ServerLevel level, CubePos position) {
        return level.getChunkSource().getChunkNow(position.x(), position.z()) != null;
    }

    /**
     * Requests a FULL-status column load without waiting for it; failures are only logged, so
     * callers never see an exception.
     */
    static void demand(ServerLevel level, CubePos position) {
        try {
            ((ServerChunkCacheChunkFutureInvoker) level.getChunkSource())
                .mc3$getChunkFutureMainThread(position.x(), position.z(), ChunkStatus.FULL, true)
                .exceptionally(failure -> {
                    Mc3.LOGGER.warn("Deferred compatibility column load failed at {} in {}",
                        position, level.dimension(), failure);
                    // Returning null turns the failure into a normal completion of the derived
                    // future.
                    return null;
                });
        } catch (Throwable failure) {
            Mc3.LOGGER.warn("Deferred compatibility column could not be requested at {}", position, failure);
        }
    }
}
