/** Stand-in for Minecraft's level extractor (renderer side): counts full rebuilds instead of rendering. */
package net.minecraft.client.renderer;

public class LevelExtractor {
    private int allChanged;

    /** Marks every render section for rebuild. */
    public void allChanged() {
        allChanged++;
    }

    /** Host side: how many full rebuilds were asked for. */
    public int allChangedCount() {
        return allChanged;
    }
}
