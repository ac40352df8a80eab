/** Stand-in for Minecraft's GameEventListener: something a level tells about game events (the events are the engine's). */
package net.minecraft.world.level.gameevent;

public interface GameEventListener {
}
