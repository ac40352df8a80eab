/*
 * Accessor interface on SectionStorage.PackedChunk that exposes its sectionsByY map and
 * versionChanged flag to code handling POI packs.
 */
package dev.mc3.mixin.server;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the fields of intercepted POI packs. */
@Mixin(targets = "net.minecraft.world.level.chunk.storage.SectionStorage$PackedChunk")
public interface SectionStoragePackedChunkAccessor {
    @Accessor("sectionsByY")
    Int2ObjectMap<?> mc3$getSectionsByY();

    @Accessor("versionChanged")
    boolean mc3$isVersionChanged();
}
