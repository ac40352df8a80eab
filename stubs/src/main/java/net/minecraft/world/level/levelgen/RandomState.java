/** Stand-in for Minecraft's RandomState: the noise state of a level (the stand-in noise needs none). */
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
