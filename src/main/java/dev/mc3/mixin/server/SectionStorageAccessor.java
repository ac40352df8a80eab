package dev.mc3.mixin.server;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Optional;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.storage.SectionStorage;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes private SectionStorage state and its get method for cubic section handling.
 */
@Mixin(SectionStorage.class)
public interface SectionStorageAccessor {
    @Accessor("levelHeightAccessor")
    LevelHeightAccessor mc3$getLevelHeightAccessor();

    /**
     * The result may be null, which differs from an empty Optional. Callers must test for null
     * before using it as an Optional.
     */
    @Invoker("get")
    @Nullable
    Optional<?> mc3$getLoadedSection(long section);

    @Accessor("storage")
    Long2ObjectMap<Optional<?>> mc3$getStorage();

    @Accessor("loadedChunks")
    LongSet mc3$getLoadedChunks();

    @Accessor("dirtyChunks")
    LongLinkedOpenHashSet mc3$getDirtyChunks();
}
