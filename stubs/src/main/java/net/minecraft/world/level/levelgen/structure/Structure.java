/**
 * Stand-in for Minecraft's Structure: a box of the size it carries, based at the Y its settings give; it generates
 * only where a layer's section range holds that box.
 */
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;

public record Structure(Identifier id, int sizeX, int sizeY, int sizeZ, int baseY) {
    /** The box this structure occupies when it starts at {@code column}'s origin. */
    public BoundingBox boxAt(ChunkPos column) {
        int x = column.x() << 4;
        int z = column.z() << 4;
        return new BoundingBox(x, baseY, z, x + sizeX - 1, baseY + sizeY - 1, z + sizeZ - 1);
    }
}
