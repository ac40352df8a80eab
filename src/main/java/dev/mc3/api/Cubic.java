package dev.mc3.api;

import dev.mc3.Mc3Config;

import net.minecraft.world.level.Level;

/** Whether a level is cubic, and the vertical view distance that follows from the config. */
public final class Cubic {
    /** Section count above which a level is tall enough to be cubic. */
    public static final int MIN_CUBIC_SECTIONS = 512;

    private Cubic() {
    }

    /** A level is cubic when its height spans more than 512 sections. */
    public static boolean isCubic(Level level) {
        // Strictly greater: a level of exactly 512 sections is not cubic, and a null level is
        // never cubic.
        return level != null && level.getSectionsCount() > MIN_CUBIC_SECTIONS;
    }

    /** The configured vertical view distance, or the horizontal one when the config leaves it at -1. */
    public static int verticalViewDistance(int horizontalViewDistance) {
        int configured = Mc3Config.get().verticalViewDistance;
        // Any negative value falls back to the horizontal distance, not only -1; zero is kept as a
        // real distance.
        return configured >= 0 ? configured : horizontalViewDistance;
    }
}
