package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import net.minecraft.resources.Identifier;
import net.minecraft.world.ticks.TickPriority;

/** A stored block or fluid tick: its type, cube-local position ({@code CubePos.packLocal}) and game time. */
public record StoredTick(Identifier type, short localPosition, long triggerTick, TickPriority priority,
        long subTickOrder) {
    public static StoredTick of(Identifier type, int localX, int localY, int localZ, long triggerTick,
            TickPriority priority, long subTickOrder) {
        return new StoredTick(type, CubePos.packLocal(localX, localY, localZ), triggerTick, priority, subTickOrder);
    }
}
