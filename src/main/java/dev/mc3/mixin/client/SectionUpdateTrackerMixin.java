/*
 * In cubic client levels, resizes the vertical window of the tracker's rotating section storage
 * and replaces its neighbour-readiness test with a cube-based one. The constructor hook rewrites
 * the two y bounds passed to RotatingSectionStorage. The hasAllNeighbors hook answers from
 * mc3$hasAllCubicNeighbors instead of running the vanilla body. That test needs the cube's render
 * neighbourhood to be cached, and each of the eight horizontal neighbour columns that are in
 * bounds and within cube view must be loaded at FULL status with light on. Non-cubic levels reach
 * vanilla unchanged in both hooks.
 */
package dev.mc3.mixin.client;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.ClientCubeCache;
import dev.mc3.client.CubicClientState;

import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/** Replaces the bounded vertical tracker window and neighbour predicate with cubic arithmetic. */
@Mixin(SectionUpdateTracker.class)
public abstract class SectionUpdateTrackerMixin {
    @ModifyArgs(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Lnet/minecraft/client/RotatingSectionStorage;<init>"
                                    + "(IIILnet/minecraft/client/RotatingSectionStorage$ValueCreator;)V"))
    private void mc3$cubicTrackerYWindow(
            Args args, LevelHeightAccessor levelHeightAccessor, int renderDistance) {
        // The constructor only sees a LevelHeightAccessor, so only a ClientLevel that
        // CubicClientState reports as cubic gets the cubic window; anything else keeps its
        // original arguments.
        if (!(levelHeightAccessor instanceof ClientLevel level)
                || !CubicClientState.isCubic(level)) {
            return;
        }

        // Example: an effective vertical view distance of 8 gives yRadius 9, so the window becomes
        // -9 to 9, one section wider than the view on each side.
        int yRadius = CubicClientState.effectiveVerticalViewDistance(level, renderDistance) + 1;
        // Indices 1 and 2 are the second and third int arguments of RotatingSectionStorage(int,
        // int, int, ValueCreator); index 0 is left as passed.
        args.set(1, -yRadius);
        args.set(2, yRadius);
    }

    @Inject(method = "hasAllNeighbors", at = @At("HEAD"), cancellable = true)
    private void mc3$cubicHasAllNeighbors(
            ClientLevel level, long sectionNode, CallbackInfoReturnable<Boolean> cir) {
        if (!CubicClientState.isCubic(level)) {
            return;
        }

        // Setting a return value on this cancellable callback ends the method, so vanilla's
        // bounded-height neighbour check never runs for cubic levels.
        cir.setReturnValue(mc3$hasAllCubicNeighbors(level, sectionNode));
    }

    @Unique
    private boolean mc3$hasAllCubicNeighbors(ClientLevel level, long sectionNode) {
        CubePos target =
                CubePos.of(
                        SectionPos.x(sectionNode),
                        SectionPos.y(sectionNode),
                        SectionPos.z(sectionNode));
        // A missing render neighbourhood fails at once, before any column lookups.
        if (!ClientCubeCache.hasRenderNeighbourhood(level, target)) {
            return false;
        }

        LevelLightEngine lightEngine = level.getLightEngine();
        for (int dx = -1; dx <= 1; ++dx) {
            for (int dz = -1; dz <= 1; ++dz) {
                // The centre column is skipped, so only the eight surrounding columns are
                // examined.
                if (dx == 0 && dz == 0) {
                    continue;
                }
                // y is passed as 0 with a dy of 0, so only the horizontal offset is range-checked;
                // an out-of-bounds neighbour is skipped rather than failing the test.
                if (!CubePos.isOffsetInBounds(
                        SectionPos.x(sectionNode),
                        0,
                        SectionPos.z(sectionNode),
                        dx,
                        0,
                        dz)) {
                    continue;
                }
                long neighbor = SectionPos.offset(sectionNode, dx, 0, dz);
                // Neighbours outside cube view are skipped, so a section at the edge of the view
                // can still count as ready.
                if (!CubicClientState.isWithinCubeView(level, neighbor)) {
                    continue;
                }
                // load is false, so this only looks up a column already present; null means it is
                // not available at FULL status.
                ChunkAccess chunk =
                        level.getChunk(
                                SectionPos.x(neighbor),
                                SectionPos.z(neighbor),
                                ChunkStatus.FULL,
                                false);
                // getZeroNode drops the section y, so the light check covers the whole neighbour
                // column.
                if (chunk == null
                        || !lightEngine.lightOnInColumn(SectionPos.getZeroNode(neighbor))) {
                    return false;
                }
            }
        }
        return true;
    }
}
