/** Stand-in for Minecraft's TickPriority: only the priority the stand-in engine schedules with. */
package net.minecraft.world.ticks;

public enum TickPriority {
    /**
     * Only NORMAL here; Minecraft has seven priorities.
     */
    NORMAL
}
