/** Stand-in for Minecraft's TickPriority. */
package net.minecraft.world.ticks;

public enum TickPriority {
    HIGH,
    NORMAL,
    LOW
}
