package dev.mc3.mixin.client;

import dev.mc3.client.CubicClientState;
import dev.mc3.client.CubicOcclusionEpoch;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps render-graph ownership cubic when a full scheduler captures empty
 * sections and when an async frontier graph is published.
 */
@Mixin(SectionOcclusionGraph.class)
public abstract class SectionOcclusionGraphMixin {
    @Shadow private @Nullable ViewArea viewArea;

    /**
     * In cubic levels the first empty-section clone is swapped for a snapshot bounded by the view
     * area's section storage. Without a cubic level or a view area, a plain clone is returned and
     * the graph behaves as unmodified.
     */
    @Redirect(
            method = "scheduleFullUpdate",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Lit/unimi/dsi/fastutil/longs/LongOpenHashSet;clone()"
                                    + "Lit/unimi/dsi/fastutil/longs/LongOpenHashSet;",
                    ordinal = 0))
    private LongOpenHashSet mc3$boundedEmptySectionSnapshot(LongOpenHashSet source) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null
                || !CubicClientState.isCubic(minecraft.level)
                || viewArea == null) {
            return source.clone();
        }

        RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections =
                ((ViewAreaSectionsAccessor) viewArea).mc3$getSections();
        return CubicOcclusionEpoch.boundedSnapshot(source, sections);
    }

    /**
     * The extra parameters are the arguments captured by the lambda. Only emptySections is
     * inspected, to recover the epoch recorded when the snapshot was taken.
     */
    @Redirect(
            method = "lambda$scheduleFullUpdate$0",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/concurrent/atomic/AtomicReference;set(Ljava/lang/Object;)V"))
    private void mc3$publishCubicGraph(
            AtomicReference<Object> target,
            Object graphState,
            CameraRenderState camera,
            LongOpenHashSet emptySections,
            LongOpenHashSet loadedChunks) {
        if (emptySections instanceof CubicOcclusionEpoch.EmptySectionSnapshot snapshot) {
            // A snapshot never falls through to a plain set. If the epoch-checked publish is
            // refused, the graph is invalidated so a fresh full update follows.
            if (!CubicOcclusionEpoch.publish(
                    target, graphState, snapshot.capturedEpoch())) {
                Minecraft minecraft = Minecraft.getInstance();
                // invalidate only ever runs on the client thread: directly when already there,
                // otherwise queued through execute.
                if (minecraft.isSameThread()) {
                    invalidate();
                } else {
                    minecraft.execute(this::invalidate);
                }
            }
            return;
        }
        target.set(graphState);
    }

    /**
     * Partial updates on a snapshot compare against its captured epoch as well, so both publish
     * paths apply the same check.
     */
    @Redirect(
            method = "runUpdates",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/concurrent/atomic/AtomicReference;"
                            + "compareAndSet(Ljava/lang/Object;Ljava/lang/Object;)Z"))
    private boolean mc3$publishCubicEmptyMesh(
            AtomicReference<Object> target,
            Object expected,
            Object update,
            @Coerce Object graphStorage,
            Vec3 cameraPosition,
            Queue<SectionOcclusionGraph.Node> queue,
            boolean smartCull,
            Consumer<SectionRenderDispatcher.RenderSection> onSectionAdded,
            LongOpenHashSet emptySections,
            LongOpenHashSet loadedChunks) {
        if (emptySections instanceof CubicOcclusionEpoch.EmptySectionSnapshot snapshot) {
            return CubicOcclusionEpoch.compareAndSet(
                    target, expected, update, snapshot.capturedEpoch());
        }
        return target.compareAndSet(expected, update);
    }

    @Shadow
    public abstract void invalidate();

    /**
     * In cubic levels the traversal bound comes from the vertical view distance plus one, not the
     * horizontal distance. For example, if effectiveVerticalViewDistance yields 8, this returns 9.
     */
    @Redirect(
            method = "getRelativeFrom",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/ViewArea;getViewDistance()I"))
    private int mc3$cubicVerticalTraversalDistance(ViewArea viewArea) {
        int horizontalViewDistance = viewArea.getViewDistance();
        ClientLevel level = Minecraft.getInstance().level;
        if (!CubicClientState.isCubic(level)) {
            return horizontalViewDistance;
        }
        return CubicClientState.effectiveVerticalViewDistance(level, horizontalViewDistance) + 1;
    }

    /**
     * Runs before the queue is seeded. If the camera's section has no render section in a cubic
     * level, the full update is cancelled and the graph is invalidated for a later retry.
     */
    @Inject(method = "initializeQueueForFullUpdate", at = @At("HEAD"), cancellable = true)
    private void mc3$cubicCameraOutsideGuard(
            BlockPos cameraPosition, Queue<SectionOcclusionGraph.Node> queue, CallbackInfo ci) {
        if (!CubicClientState.isCubic(Minecraft.getInstance().level)) {
            return;
        }

        if (viewArea == null || viewArea.getRenderSectionAt(cameraPosition) == null) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.isSameThread()) {
                invalidate();
            } else {
                minecraft.execute(this::invalidate);
            }
            ci.cancel();
        }
    }
}
