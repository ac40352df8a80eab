/** Stand-in for Minecraft's Gui: the open screen and overlay; this host opens neither. */
package net.minecraft.client.gui;

import org.jspecify.annotations.Nullable;

public class Gui {
    public @Nullable Object screen() {
        return null;
    }

    public @Nullable Object overlay() {
        return null;
    }
}
