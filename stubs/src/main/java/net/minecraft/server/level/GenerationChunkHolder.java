/** Stand-in for Minecraft's GenerationChunkHolder: a column on its way through generation. */
package net.minecraft.server.level;

public abstract class GenerationChunkHolder {
}
