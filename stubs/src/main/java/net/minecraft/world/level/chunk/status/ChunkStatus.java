/** Stand-in for Minecraft's ChunkStatus: how far a column has generated. */
package net.minecraft.world.level.chunk.status;

public record ChunkStatus(String name) {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus FULL = new ChunkStatus("full");
}
