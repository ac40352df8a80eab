/** Stand-in for Minecraft's SectionStorage: the target of MC³'s empty-column elision. */
package net.minecraft.world.level.chunk.storage;

public class SectionStorage<R, P> {
}
