/** Stand-in for Minecraft's ServerLevel: a level run by a server; its containers know one biome. */
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.debug.LevelDebugSynchronizers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.gameevent.GameEventListenerRegistry;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minSectionY, int sectionsCount) {
        super(dimension, minSectionY, sectionsCount);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final LevelDebugSynchronizers debugSynchronizers = new LevelDebugSynchronizers();
    private final GameEventListenerRegistry gameEventListenerRegistry = new GameEventListenerRegistry();
    private final PalettedContainerFactory containers = new PalettedContainerFactory(List.of(Holder.direct(new Biome())));

    public PalettedContainerFactory palettedContainerFactory() {
        return containers;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public LevelDebugSynchronizers debugSynchronizers() {
        return debugSynchronizers;
    }

    /** A block entity joined the level: its debug views follow it. */
    public void onBlockEntityAdded(BlockEntity blockEntity) {
        debugSynchronizers.registerBlockEntity(blockEntity);
    }

    /** The level's game-event listeners (Minecraft keeps a registry per section of a loaded column). */
    public GameEventListenerRegistry gameEventListenerRegistry() {
        return gameEventListenerRegistry;
    }
}
