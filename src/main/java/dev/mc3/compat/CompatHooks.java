package dev.mc3.compat;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;

/**
 * Forwards cube events to the optional compat classes for other mods. Each handler class is resolved
 * reflectively and only when its mod is loaded, so MC³ never links against those mods. A handler
 * whose hook cannot be resolved is disabled for the rest of the session; a hook that throws keeps its
 * handler enabled, and only its first failure is logged as a warning.
 */
public final class CompatHooks {
    private record Handler(String modId, String className) {}

    private static final Handler VOXY = new Handler("voxy", "dev.mc3.compat.voxy.VoxyCompat");
    private static final Handler SODIUM = new Handler("sodium", "dev.mc3.compat.sodium.SodiumCompat");

    /** Every compat handler the shared hooks dispatch to, in dispatch order. */
    private static final Handler[] HANDLERS = {VOXY, SODIUM};

    /** Resolved hook methods keyed by "className#methodName". */
    private static final ConcurrentHashMap<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    /** Handler classes whose hooks could not be resolved; they are skipped from then on. */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
    /** Hooks ("className#methodName") whose invocation failure has already been logged. */
    private static final Set<String> INVOCATION_LOGGED = ConcurrentHashMap.newKeySet();

    private CompatHooks() {}

    /** Passes an applied cube's section and light data to Voxy's onCubeApplied hook. */
    public static void onVoxyIngest(ClientLevel level, CubePos cube, LevelChunkSection section,
            @Nullable DataLayer sky, @Nullable DataLayer block) {
        dispatch(VOXY, "onCubeApplied",
                new Class<?>[]{ClientLevel.class, CubePos.class, LevelChunkSection.class, DataLayer.class, DataLayer.class},
                level, cube, section, sky, block);
    }

    /** Notifies every handler that a cube was forgotten. */
    public static void onCubeForgot(ClientLevel level, CubePos cube) {
        dispatch("onCubeForgot", new Class<?>[]{ClientLevel.class, CubePos.class}, level, cube);
    }

    /** Passes a cube's section and light data to every handler's onCubeLight hook. */
    public static void onCubeLight(ClientLevel level, CubePos cube, LevelChunkSection section,
            @Nullable DataLayer sky, @Nullable DataLayer block) {
        dispatch("onCubeLight",
                new Class<?>[]{ClientLevel.class, CubePos.class, LevelChunkSection.class, DataLayer.class, DataLayer.class},
                level, cube, section, sky, block);
    }

    /** Whether Voxy is loaded and its compat handler has not been disabled. */
    public static boolean isVoxyActive() {
        return FabricLoader.getInstance().isModLoaded(VOXY.modId())
                && !FAILED.contains(VOXY.className());
    }

    /** Whether Sodium is loaded and its compat handler has not been disabled. */
    public static boolean isSodiumActive() {
        return FabricLoader.getInstance().isModLoaded(SODIUM.modId())
                && !FAILED.contains(SODIUM.className());
    }

    /**
     * Passes an applied cube's section and light data to Sodium's onCubeApplied hook.
     *
     * @return false if Sodium is absent, its handler is disabled or unresolvable, or the hook threw
     *         or returned false
     */
    public static boolean onSodiumCubeApplied(ClientLevel level, CubePos cube, LevelChunkSection section,
            @Nullable DataLayer sky, @Nullable DataLayer block) {
        return dispatchBoolean(SODIUM, "onCubeApplied",
                new Class<?>[]{ClientLevel.class, CubePos.class, LevelChunkSection.class, DataLayer.class, DataLayer.class},
                level, cube, section, sky, block);
    }

    /** Passes a changed cube to Voxy's onCubeChanged hook. */
    public static void onVoxyCubeChanged(ClientLevel level, CubePos cube, LevelChunkSection section,
            @Nullable DataLayer sky, @Nullable DataLayer block, boolean becameNonEmpty) {
        dispatch(VOXY, "onCubeChanged",
                new Class<?>[]{ClientLevel.class, CubePos.class, LevelChunkSection.class,
                        DataLayer.class, DataLayer.class, boolean.class},
                level, cube, section, sky, block, becameNonEmpty);
    }

    /**
     * Passes a changed cube to Sodium's onCubeChanged hook.
     *
     * @return false if Sodium is absent, its handler is disabled or unresolvable, or the hook threw
     *         or returned false
     */
    public static boolean onSodiumCubeChanged(ClientLevel level, CubePos cube, LevelChunkSection section,
            @Nullable DataLayer sky, @Nullable DataLayer block, boolean becameNonEmpty) {
        return dispatchBoolean(SODIUM, "onCubeChanged",
                new Class<?>[]{ClientLevel.class, CubePos.class, LevelChunkSection.class,
                        DataLayer.class, DataLayer.class, boolean.class},
                level, cube, section, sky, block, becameNonEmpty);
    }

    private static void dispatch(String methodName, Class<?>[] signature, Object... args) {
        for (Handler handler : HANDLERS) {
            dispatch(handler, methodName, signature, args);
        }
    }

    /**
     * Like {@link #dispatch(Handler, String, Class[], Object...)}, but reports the outcome: true when the
     * hook ran and did not return false; false when the handler is absent, disabled or unresolvable, or
     * when the hook threw.
     */
    private static boolean dispatchBoolean(Handler handler, String methodName, Class<?>[] signature, Object... args) {
        if (!FabricLoader.getInstance().isModLoaded(handler.modId()) || FAILED.contains(handler.className())) {
            return false;
        }
        Method method = METHOD_CACHE.computeIfAbsent(handler.className() + "#" + methodName, key -> {
            try {
                return Class.forName(handler.className()).getMethod(methodName, signature);
            } catch (ReflectiveOperationException | NoClassDefFoundError ignored) {
                return null;
            }
        });
        if (method == null) {
            FAILED.add(handler.className());
            Mc3.LOGGER.warn("Compat hook {} for mod '{}' disabled after resolution failure: {}",
                    methodName, handler.modId(), handler.className() + "#" + methodName + " not found");
            return false;
        }
        try {
            Object result = method.invoke(null, args);
            // A hook that returns no Boolean counts as success.
            return !(result instanceof Boolean ok) || ok;
        } catch (InvocationTargetException e) {
            logInvocationFailure(handler, methodName, e.getCause() == null ? e : e.getCause());
        } catch (ReflectiveOperationException | NoClassDefFoundError e) {
            logInvocationFailure(handler, methodName, e);
        }
        return false;
    }

    private static void dispatch(Handler handler, String methodName, Class<?>[] signature, Object... args) {
        if (!FabricLoader.getInstance().isModLoaded(handler.modId()) || FAILED.contains(handler.className())) {
            return;
        }
        Method method = METHOD_CACHE.computeIfAbsent(handler.className() + "#" + methodName, key -> {
            try {
                return Class.forName(handler.className()).getMethod(methodName, signature);
            } catch (ReflectiveOperationException | NoClassDefFoundError ignored) {
                return null;
            }
        });
        if (method == null) {
            FAILED.add(handler.className());
            Mc3.LOGGER.warn("Compat hook {} for mod '{}' disabled after resolution failure: {}",
                    methodName, handler.modId(), handler.className() + "#" + methodName + " not found");
            return;
        }
        try {
            method.invoke(null, args);
        } catch (InvocationTargetException e) {
            // Report the hook's own exception rather than the reflective wrapper.
            logInvocationFailure(handler, methodName, e.getCause() == null ? e : e.getCause());
        } catch (ReflectiveOperationException | NoClassDefFoundError e) {
            logInvocationFailure(handler, methodName, e);
        }
    }

    private static void logInvocationFailure(Handler handler, String methodName, Throwable failure) {
        if (INVOCATION_LOGGED.add(handler.className() + "#" + methodName)) {
            Mc3.LOGGER.warn("Compat hook {} for mod '{}' threw; the handler stays enabled",
                    methodName, handler.modId(), failure);
        } else if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.debug("Compat hook {} for mod '{}' threw again", methodName, handler.modId(), failure);
        }
    }
}
