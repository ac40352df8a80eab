/*
 * Gives CanonicalChunkSections the first chance to fill missing entries in a section array when
 * ChunkAccess.replaceMissingSections runs. If it reports that it handled the array, the vanilla
 * body is cancelled; otherwise vanilla fills the sections as usual.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.CanonicalChunkSections;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Limits synchronous empty-palette injection to a scheduler generation or chunk read. */
@Mixin(ChunkAccess.class)
public abstract class ChunkAccessCanonicalAllocationMixin {
    @Inject(
            method =
                    "replaceMissingSections(Lnet/minecraft/world/level/chunk/PalettedContainerFactory;"
                            + "[Lnet/minecraft/world/level/chunk/LevelChunkSection;)V",
            at = @At(value = "HEAD"),
            cancellable = true)
    private static void mc3$fillScopedInitialLoadSections(
            PalettedContainerFactory containerFactory,
            LevelChunkSection[] sections,
            CallbackInfo ci) {
        // A false result leaves the array to the vanilla body, which then does its normal fill.
        if (CanonicalChunkSections.fillInitialLoadSections(containerFactory, sections)) {
            ci.cancel();
        }
    }
}
