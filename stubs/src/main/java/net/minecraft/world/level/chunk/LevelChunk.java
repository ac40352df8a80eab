/** Stand-in for Minecraft's LevelChunk: a loaded column of a level. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(Level level, ChunkPos pos, PalettedContainerFactory containers) {
        super(pos, level, containers);
    }
}
