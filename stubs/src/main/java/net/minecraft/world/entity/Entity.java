/** Stand-in for Minecraft's Entity: its block position. */
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

public abstract class Entity {
    public abstract BlockPos blockPosition();
}
