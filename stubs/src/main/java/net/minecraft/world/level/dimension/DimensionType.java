/** Stand-in for Minecraft's DimensionType: only its identity matters to MC³. */
package net.minecraft.world.level.dimension;

public final class DimensionType {
}
