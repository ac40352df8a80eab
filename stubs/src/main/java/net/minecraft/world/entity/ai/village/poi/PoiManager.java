/** Stand-in for Minecraft's PoiManager: the point-of-interest section storage. */
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.world.level.chunk.storage.SectionStorage;

public class PoiManager extends SectionStorage<Object, Object> {
}
