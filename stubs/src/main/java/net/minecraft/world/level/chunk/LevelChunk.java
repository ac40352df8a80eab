/** Stand-in for Minecraft's LevelChunk: a loaded column of a level. */
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(Level level, ChunkPos pos, PalettedContainerFactory containers) {
        super(pos, level, containers);
    }

    /** Decodes a column packet's sections into this column; heightmaps and block entities are not stood in for. */
    public void replaceWithPacketData(FriendlyByteBuf buffer, Map<Heightmap.Types, long[]> heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        for (LevelChunkSection section : sections) section.read(buffer);
    }
}
