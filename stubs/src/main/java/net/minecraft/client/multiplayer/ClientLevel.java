/** Stand-in for Minecraft's ClientLevel: its columns (loaded by the host), light engine and containers. */
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
    private final PalettedContainerFactory containers;
    private Holder<DimensionType> dimensionType = Holder.direct(new DimensionType());
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final Map<Long, LevelChunk> columns = new ConcurrentHashMap<>();

    public ClientLevel(ResourceKey<Level> dimension, int minSectionY, int sectionsCount, PalettedContainerFactory containers) {
        super(dimension, minSectionY, sectionsCount);
        this.containers = containers;
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return containers;
    }

    /** A direct holder with no registry key, unless the host registered the type. */
    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionType;
    }

    /** Host side: the level's dimension type is registered under {@code key}. */
    public void registerDimensionType(ResourceKey<DimensionType> key) {
        DimensionType type = dimensionType.value();
        dimensionType = new Holder<>() {
            @Override public DimensionType value() { return type; }
            @Override public String getRegisteredName() { return key.identifier().toString(); }
            @Override public Optional<ResourceKey<DimensionType>> unwrapKey() { return Optional.of(key); }
        };
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    /** The loaded column, or null; the client never creates one here. */
    public @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return columns.get(ChunkPos.pack(x, z));
    }

    /** Host side: the server sent this column. */
    public LevelChunk loadColumn(int x, int z) {
        return columns.computeIfAbsent(ChunkPos.pack(x, z), key -> new LevelChunk(this, new ChunkPos(x, z), containers));
    }
}
