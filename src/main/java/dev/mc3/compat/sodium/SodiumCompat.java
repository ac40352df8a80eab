package dev.mc3.compat.sodium;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.ClientCubeCache;
import dev.mc3.client.CubicClientState;
import dev.mc3.compat.sodium.mixin.SodiumWorldRendererAccessor;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;

/**
 * Thin bridge into Sodium's renderer for cubic section lifecycle events.
 *
 * <p>Every hook checks {@link CubicClientState#isCubic} itself and leaves non-cubic levels alone. The
 * section manager is reached through the {@link SodiumWorldRendererAccessor} mixin accessor.
 */
public final class SodiumCompat {
    private SodiumCompat() {}

    /**
     * Apply one decoded cube to Sodium.
     *
     * @return {@code true} when Sodium either completed the mutation or the level is not cubic.
     *     {@code false} means Sodium was required but its section manager was not available.
     */
    public static boolean onCubeApplied(ClientLevel level, CubePos pos, LevelChunkSection section,
            @Nullable DataLayer sky, @Nullable DataLayer block) {
        if (!CubicClientState.isCubic(level)) {
            return true;
        }
        RenderSectionManager manager = renderSectionManager();
        if (manager == null) {
            return false;
        }
        manager.onSectionAdded(pos.x(), pos.y(), pos.z());
        return true;
    }

    /** Inert: light changes need no Sodium-side action here. */
    public static void onCubeLight(ClientLevel level, CubePos pos, LevelChunkSection section,
            @Nullable DataLayer sky, @Nullable DataLayer block) {
    }

    /**
     * Forget Sodium's section for a cube. A non-cubic level is left completely alone.
     */
    public static void onCubeForgot(ClientLevel level, CubePos pos) {
        if (!CubicClientState.isCubic(level)) {
            return;
        }
        RenderSectionManager manager = renderSectionManager();
        if (manager != null) {
            manager.onSectionRemoved(pos.x(), pos.y(), pos.z());
        }
    }

    /**
     * Apply a cube change. A cube that became non-empty and is not all air has its Sodium section removed
     * and re-added as a lifecycle transition; every other change schedules a rebuild.
     */
    public static boolean onCubeChanged(ClientLevel level, CubePos pos, LevelChunkSection section,
            @Nullable DataLayer sky, @Nullable DataLayer block, boolean becameNonEmpty) {
        if (!CubicClientState.isCubic(level)) {
            return true;
        }
        RenderSectionManager manager = renderSectionManager();
        if (manager == null) {
            return false;
        }
        if (requiresLifecyclePromotion(becameNonEmpty, section.hasOnlyAir())) {
            manager.onSectionRemoved(pos.x(), pos.y(), pos.z());
            manager.onSectionAdded(pos.x(), pos.y(), pos.z());
        } else {
            manager.scheduleRebuild(pos.x(), pos.y(), pos.z(), true);
        }
        return true;
    }

    private static boolean requiresLifecyclePromotion(boolean becameNonEmpty, boolean currentEmpty) {
        return becameNonEmpty && !currentEmpty;
    }

    /** Replay mirrored cubic sections into a freshly current Sodium renderer. */
    public static void onRendererReload(ClientLevel level, SodiumWorldRenderer renderer) {
        if (!CubicClientState.isCubic(level)) {
            return;
        }
        RenderSectionManager manager = renderSectionManager(renderer);
        if (manager != null) {
            ClientCubeCache.forEachMirroredSection(level, cube -> ClientCubeCache.notifySodiumCubeApplied(level, cube));
        }
    }

    private static @Nullable RenderSectionManager renderSectionManager() {
        SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
        return renderer == null ? null : renderSectionManager(renderer);
    }

    private static @Nullable RenderSectionManager renderSectionManager(SodiumWorldRenderer renderer) {
        if (renderer instanceof SodiumWorldRendererAccessor accessor) {
            return accessor.mc3$getRenderSectionManager();
        }
        return null;
    }
}
