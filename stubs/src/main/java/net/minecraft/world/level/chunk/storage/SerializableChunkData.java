/** Stand-in for Minecraft's SerializableChunkData: a column's data captured for saving. */
package net.minecraft.world.level.chunk.storage;

public class SerializableChunkData {
}
