/** Stand-in for Minecraft's ChunkMap: the server's column loading, generation and saving (MC³ only mixes into it). */
package net.minecraft.server.level;

public class ChunkMap {
}
