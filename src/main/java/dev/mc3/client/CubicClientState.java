package dev.mc3.client;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.server.CubeTrackingView;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.DimensionType;

import org.jspecify.annotations.Nullable;

/**
 * The client's view of which dimensions are cubic and at what vertical view distance.
 * Fed by {@link CubicLevelConfigPayload}.
 */
public final class CubicClientState {
    /** Per-dimension vertical view distance, populated by the server's level-config payloads. */
    private static final Map<Identifier, Integer> CUBIC_LEVELS = new ConcurrentHashMap<>();

    private CubicClientState() {
    }

    /**
     * Applies a level-config payload: records the dimension's vertical view distance. When the
     * current level becomes cubic or its effective vertical distance changed, all render sections
     * are rebuilt and player readiness is reset.
     */
    public static void onLevelConfig(Minecraft client, CubicLevelConfigPayload payload) {
        ClientLevel level = client.level;
        // Both readings are taken before the put, so the comparison below sees the old and new
        // state.
        boolean wasCubic = isCubic(level);
        int horizontalViewDistance = client.options.getEffectiveRenderDistance();
        // With no level loaded, previous is the default for the horizontal distance and current
        // repeats it. isCubic(null) is false, so no rebuild follows.
        int previous = level == null
            ? Cubic.verticalViewDistance(horizontalViewDistance)
            : effectiveVerticalViewDistance(level, horizontalViewDistance);
        // A repeated payload for the same dimension overwrites the earlier value.
        CUBIC_LEVELS.put(payload.dimension(), payload.verticalViewDistance());
        boolean nowCubic = isCubic(level);
        int current = level == null
            ? previous
            : effectiveVerticalViewDistance(level, horizontalViewDistance);
        // Only the current level counts. A payload for another dimension leaves both readings
        // equal and triggers nothing. A level already cubic through the registry fallback still
        // rebuilds when its distance changes.
        if (nowCubic && (!wasCubic || previous != current)) {
            client.levelExtractor.allChanged();
            ClientPlayerReadiness.onJoin();
        }
    }

    /** Clears all state on disconnect. */
    public static void clear() {
        // Only the map is emptied. No render rebuild or readiness reset follows.
        CUBIC_LEVELS.clear();
    }

    /** Whether {@code level}'s dimension was declared cubic by the server. */
    public static boolean isCubic(@Nullable ClientLevel level) {
        if (level == null || level.dimension() == null) return false;
        // A dimension entry wins over an entry for its dimension type, the same order
        // verticalViewDistance uses.
        if (CUBIC_LEVELS.containsKey(level.dimension().identifier())) return true;
        Optional<? extends ResourceKey<DimensionType>> typeKey = level.dimensionTypeRegistration().unwrapKey();
        if (typeKey.isPresent() && CUBIC_LEVELS.containsKey(typeKey.get().identifier())) return true;
        // No payload for this dimension or its type: fall back to the registry.
        return Cubic.isCubic(level);
    }

    /**
     * The vertical view distance (sections) for {@code level}: the server-declared value for the
     * dimension or its type, else {@code fallback}.
     */
    public static int verticalViewDistance(ClientLevel level, int fallback) {
        Integer declared = CUBIC_LEVELS.get(level.dimension().identifier());
        if (declared == null) {
            Optional<? extends ResourceKey<DimensionType>> typeKey = level.dimensionTypeRegistration().unwrapKey();
            // A type with no registry key yields null here, so the fallback applies.
            declared = typeKey.map(key -> CUBIC_LEVELS.get(key.identifier())).orElse(null);
        }
        return declared != null ? declared : fallback;
    }

    /** Vertical view distance for the client's current horizontal distance. */
    public static int effectiveVerticalViewDistance(ClientLevel level, int horizontalViewDistance) {
        return verticalViewDistance(level, Cubic.verticalViewDistance(horizontalViewDistance));
    }

    /** Packed section position; see {@link #isWithinCubeView(ClientLevel, CubePos)}. */
    public static boolean isWithinCubeView(ClientLevel level, long sectionNode) {
        return isWithinCubeView(
            level,
            SectionPos.x(sectionNode),
            SectionPos.y(sectionNode),
            SectionPos.z(sectionNode)
        );
    }

    /** Whether {@code cube} lies inside the player's cube view. */
    public static boolean isWithinCubeView(ClientLevel level, CubePos cube) {
        return isWithinCubeView(level, cube.x(), cube.y(), cube.z());
    }

    /**
     * Whether a cube section lies inside the player's horizontal and vertical view around the
     * player's section. With no player in this level the check stays permissive: there is no
     * view center.
     */
    private static boolean isWithinCubeView(ClientLevel level, int cubeX, int cubeY, int cubeZ) {
        Minecraft client = Minecraft.getInstance();
        // No player, or a player in another level, means no view center, so every cube counts as
        // visible.
        if (client.player == null || client.player.level() != level) return true;
        int horizontal = client.options.getEffectiveRenderDistance();
        int vertical = effectiveVerticalViewDistance(level, horizontal);
        SectionPos player = SectionPos.of(client.player.position());
        return CubeTrackingView.contains(
            player.x(),
            player.y(),
            player.z(),
            horizontal,
            vertical,
            cubeX,
            cubeY,
            cubeZ
        );
    }
}
