/** Stand-in for Minecraft's Structure: a box of the size it carries, started at a column's origin and based on the
 * surface of the generator that generates it.
 */
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

public record Structure(int sizeX, int sizeY, int sizeZ) {
    /** The start at {@code column}; invalid for a structure without volume. */
    public StructureStart generate(NoiseBasedChunkGenerator generator, ChunkPos column) {
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) return StructureStart.INVALID_START;
        int x = column.x() << 4;
        int z = column.z() << 4;
        int y = generator.surfaceY();
        return new StructureStart(this, column, new BoundingBox(x, y, z, x + sizeX - 1, y + sizeY - 1, z + sizeZ - 1));
    }
}
