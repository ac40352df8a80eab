/** Stand-in for Minecraft's Options: the render distance, in sections. */
package net.minecraft.client;

public class Options {
    private final int renderDistance;

    public Options(int renderDistance) {
        this.renderDistance = renderDistance;
    }

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }
}
