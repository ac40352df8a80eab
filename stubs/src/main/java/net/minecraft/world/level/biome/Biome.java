/** Stand-in for Minecraft's Biome: only its identity matters to MC³. */
package net.minecraft.world.level.biome;

public final class Biome {
}
