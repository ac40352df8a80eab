/** Stand-in for Minecraft's StaticCache2D: a square of values around a centre column. */
package net.minecraft.util;

public final class StaticCache2D<T> {
}
