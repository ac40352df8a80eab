/*
 * Checks how the compat hooks behave when a handler class cannot be loaded and when a handler
 * throws. hooksWithout loads a private copy of CompatHooks through a child class loader that
 * refuses one named class, so the copy starts with fresh static state and cannot see the hidden
 * handler. The test calls both hooks twice with both mods marked loaded and captures stderr. It
 * then expects Sodium inactive, Voxy still active, and each log message printed only once.
 */
package dev.mc3.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.junit.jupiter.api.Test;

class CompatHooksTest {
    /** A fresh CompatHooks (its own session) that cannot find {@code hidden}. */
    private static Class<?> hooksWithout(String hidden) throws ClassNotFoundException {
        String name = CompatHooks.class.getName();
        ClassLoader parent = CompatHooks.class.getClassLoader();
        // Classes whose names start with CompatHooks' name, meaning the class itself and its
        // nested classes, are defined by this loader. They therefore link through it and meet the
        // hidden class as missing.
        return new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                // The hidden class is refused before any delegation, so the parent never supplies
                // it.
                if (className.equals(hidden)) throw new ClassNotFoundException(className);
                if (!className.startsWith(name)) return super.loadClass(className, resolve);
                // A class this loader already defined is returned as is, because defining the same
                // name twice throws a LinkageError.
                Class<?> loaded = findLoadedClass(className);
                if (loaded != null) return loaded;
                // The class file is read from the parent's resources and defined here.
                try (InputStream in = parent.getResourceAsStream(className.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(className, bytes, 0, bytes.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(className, e);
                }
            }
        }.loadClass(name);
    }

    @Test
    void unresolvableHookDisablesItsHandlerAndAThrowingHookStaysEnabledLoggedOnce() throws Exception {
        // With SodiumCompat hidden, resolving the Sodium handler fails in this copy, while Voxy's
        // handler still loads.
        Class<?> hooks = hooksWithout("dev.mc3.compat.sodium.SodiumCompat");
        // Both hooks take the same five parameters: level, cube position, section and two light
        // layers.
        Class<?>[] signature = {ClientLevel.class, CubePos.class, LevelChunkSection.class, DataLayer.class, DataLayer.class};
        Method sodium = hooks.getMethod("onSodiumCubeApplied", signature);
        Method voxy = hooks.getMethod("onVoxyIngest", signature);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        FabricLoader.getInstance().setModLoaded("voxy", true);
        // Only sodium is reset in finally; voxy stays marked loaded, as TestClient.start marks it
        // too.
        FabricLoader.getInstance().setModLoaded("sodium", true);
        try {
            // Autoflush makes all captured output present in the buffer when it is read after the
            // calls.
            System.setErr(new PrintStream(log, true));
            // Two rounds make a repeated failure visible, so the once-only logging below is
            // actually tested.
            for (int i = 0; i < 2; i++) {
                // The boxed result is compared with false, meaning the disabled Sodium handler
                // reports that nothing was applied.
                assertEquals(false, sodium.invoke(null, null, CubePos.of(0, 0, 0), null, null, null));
                // Voxy's ingest throws on a missing section.
                voxy.invoke(null, null, CubePos.of(0, 0, 0), null, null, null);
            }
            // After the rounds the resolution failure has switched Sodium off, while Voxy's throws
            // have left it on.
            assertFalse((boolean) hooks.getMethod("isSodiumActive").invoke(null));
            assertTrue((boolean) hooks.getMethod("isVoxyActive").invoke(null));
        } finally {
            System.setErr(err);
            FabricLoader.getInstance().setModLoaded("sodium", false);
        }
        // A limit of -1 keeps trailing empty parts, so the part count minus one equals the
        // occurrences even at the end of the log. For example, "a X b" split on X gives two parts,
        // which is one occurrence.
        assertEquals(1, log.toString().split("disabled after resolution failure", -1).length - 1);
        assertEquals(1, log.toString().split("threw; the handler stays enabled", -1).length - 1);
    }
}
