/*
 * In cubic levels, canonicalises chunk sections at three ChunkMap points. createEmptyChunk runs
 * inside a CanonicalChunkSections load-construction scope, the future returned by
 * scheduleChunkLoad is passed through canonicaliseOnLoad, and each applyStep future gains a
 * continuation that canonicalises the finished chunk. When the windowedColumnSections config flag
 * is set, that continuation also sweeps the chunk with WindowedColumnSections. Non-cubic levels
 * get vanilla results unchanged.
 */
package dev.mc3.mixin.server;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.server.CanonicalChunkSections;
import dev.mc3.server.WindowedColumnSections;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStep;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Canonicalises sections at the ChunkMap load-and-step boundaries, and proactively releases
 * sections the height range has dropped when windowed retention is on.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapCanonicalSweepMixin {
    @Shadow @Final private ServerLevel level;

    @WrapMethod(
            method =
                    "createEmptyChunk(Lnet/minecraft/world/level/ChunkPos;)"
                            + "Lnet/minecraft/world/level/chunk/ChunkAccess;")
    private ChunkAccess mc3$scopedEmptyChunkConstruction(
            ChunkPos pos, Operation<ChunkAccess> original) {
        if (!Cubic.isCubic(this.level)) {
            return original.call(pos);
        }
        // try-with-resources ends the scope whether the original construction returns or throws.
        try (CanonicalChunkSections.LoadConstructionScope ignored =
                CanonicalChunkSections.beginLoadConstruction()) {
            return original.call(pos);
        }
    }

    @Inject(method = "scheduleChunkLoad", at = @At("RETURN"), cancellable = true)
    private void mc3$canonicaliseOnLoad(
            ChunkPos pos, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        if (!Cubic.isCubic(this.level)) return;
        // Callers receive the future from canonicaliseOnLoad in place of the vanilla one.
        cir.setReturnValue(CanonicalChunkSections.canonicaliseOnLoad(cir.getReturnValue()));
    }

    @Inject(method = "applyStep", at = @At("RETURN"), cancellable = true)
    private void mc3$canonicaliseAfterStep(
            GenerationChunkHolder holder,
            ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache,
            CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        if (!Cubic.isCubic(this.level)) return;
        CompletableFuture<ChunkAccess> future = cir.getReturnValue();
        // thenApply runs only after the step succeeds; a failed step skips the continuation and
        // its failure passes through unchanged.
        cir.setReturnValue(
                future.thenApply(
                        chunk -> {
                            CanonicalChunkSections.canonicalise(chunk);
                            // The config is read each time a step completes, so changing the flag
                            // affects later steps.
                            if (Mc3Config.get().windowedColumnSections) {
                                WindowedColumnSections.sweepAfterStep(this.level, chunk);
                            }
                            // The same chunk is returned, so the future's value is unchanged for
                            // downstream stages.
                            return chunk;
                        }));
    }
}
