/** Stand-in for Minecraft's SectionOcclusionGraph: only the target of MC³'s client mixin (not applied here). */
package net.minecraft.client.renderer;

public class SectionOcclusionGraph {
    public static class Node {
    }
}
