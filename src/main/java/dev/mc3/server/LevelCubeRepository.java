package dev.mc3.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * The resident cubes of one cubic server level, and the cubes whose block-entity listeners wait for their
 * columns. One per cubic level, from its load to its unload.
 */
public final class LevelCubeRepository implements PerCubeFullAssembly.ResidentSource {
    private static final Map<ServerLevel, LevelCubeRepository> BY_LEVEL = new ConcurrentHashMap<>();

    private final Map<CubePos, ResidentCube> cubes = new HashMap<>();
    private final Set<CubePos> deferredListenerBinds = new LinkedHashSet<>();

    private LevelCubeRepository() {
    }

    /** A level loaded: a cubic one gets its repository. */
    public static void onLevelLoad(ServerLevel level) {
        if (Cubic.isCubic(level)) BY_LEVEL.put(level, new LevelCubeRepository());
    }

    /** A level unloaded: its repository goes. */
    public static void onLevelUnload(ServerLevel level) {
        BY_LEVEL.remove(level);
    }

    /** End of a level tick: binds the queued cubes' pending listeners; cubes still waiting stay queued. */
    public static void onEndLevelTick(ServerLevel level) {
        LevelCubeRepository repository = BY_LEVEL.get(level);
        if (repository == null) return;
        repository.deferredListenerBinds.removeIf(position -> {
            ResidentCube cube = repository.cubes.get(position);
            if (cube == null) return true;
            cube.blockEntityRuntime().bindPendingListeners();
            return !cube.blockEntityRuntime().hasPendingListenerBinds();
        });
    }

    static @Nullable LevelCubeRepository getIfPresentOrNull(ServerLevel level) {
        return BY_LEVEL.get(level);
    }

    /** Makes {@code cube} resident in the level. */
    void add(ResidentCube cube) {
        cubes.put(cube.position(), cube);
    }

    /** The resident cube at {@code position}, if any. */
    @Override
    public Optional<ResidentCube> resident(CubePos position) {
        return Optional.ofNullable(cubes.get(position));
    }

    /** Queues the cube at {@code position} for the end-of-tick listener bind. */
    void deferListenerBind(CubePos position) {
        deferredListenerBinds.add(position);
    }
}
