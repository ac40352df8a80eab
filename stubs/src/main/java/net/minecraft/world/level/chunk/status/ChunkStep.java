/** Stand-in for Minecraft's ChunkStep: one generation step of a column. */
package net.minecraft.world.level.chunk.status;

public final class ChunkStep {
}
