/** Stand-in for Minecraft's Options: the render distance, in sections. */
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class Options {
    private final int renderDistance;

    public Options(int renderDistance) {
        this.renderDistance = renderDistance;
    }

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }

    /** "caption: value". */
    public static Component genericValueLabel(Component caption, Component value) {
        return Component.literal(caption.getString() + ": " + value.getString());
    }
}
