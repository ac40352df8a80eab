/** Stand-in for Sodium's SodiumWorldRenderer: the current renderer (the newest until destroyed); it renders nothing. */
package net.caffeinemc.mods.sodium.client.render;

import org.jspecify.annotations.Nullable;

public class SodiumWorldRenderer {
    private static @Nullable SodiumWorldRenderer instance;

    public SodiumWorldRenderer() {
        instance = this;
    }

    public static @Nullable SodiumWorldRenderer instanceNullable() {
        return instance;
    }

    /** Host side: the renderer is closed and no longer the instance. */
    public void destroy() {
        if (instance == this) instance = null;
    }
}
