/** Stand-in for Minecraft's ScheduledTick: a block or fluid tick due {@code triggerTick} ticks on. */
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, TickPriority priority, long subTickOrder) {
}
