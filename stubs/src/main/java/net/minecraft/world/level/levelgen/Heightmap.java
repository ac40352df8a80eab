/** Stand-in for Minecraft's Heightmap: its types key a column packet's heightmaps. */
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
    }
}
