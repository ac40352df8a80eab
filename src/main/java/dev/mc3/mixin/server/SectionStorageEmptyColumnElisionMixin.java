package dev.mc3.mixin.server;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.mc3.api.Cubic;
import dev.mc3.server.PoiEmptyColumnElision;

import java.util.Optional;

import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.SectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps dense vertical POI scans from materialising every absent in-range section.
 *
 * <p>Both the unpack elision and the absent-slot override apply only to POI storage taller than
 * 512 sections; other section storages keep their existing behaviour.
 */
@Mixin(SectionStorage.class)
public class SectionStorageEmptyColumnElisionMixin {
    /**
     * Cancelling at HEAD skips unpacking the packed column entirely when shouldElide approves it.
     * Storages that are not tall POI storages pass false and are never cancelled here.
     */
    @Inject(
            method =
                    "unpackChunk(Lnet/minecraft/world/level/ChunkPos;"
                            + "Lnet/minecraft/world/level/chunk/storage/SectionStorage$PackedChunk;)V",
            at = @At("HEAD"),
            cancellable = true)
    private void mc3$elideEmptyColumnUnpack(
            ChunkPos chunkPos,
            @Coerce Object packedChunk,
            CallbackInfo callbackInfo) {
        if (PoiEmptyColumnElision.shouldElide(mc3$isTallPoiStorage(), packedChunk)) {
            callbackInfo.cancel();
        }
    }

    /**
     * ordinal 1 targets the second get call in getOrLoad. Only that read has a null result mapped
     * to an empty Optional.
     */
    @ModifyExpressionValue(
            method = "getOrLoad",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lnet/minecraft/world/level/chunk/storage/SectionStorage;"
                                            + "get(J)Ljava/util/Optional;",
                            ordinal = 1))
    private Optional<?> mc3$absentInRangeSlotReadsEmpty(Optional<?> loadedSection) {
        return mc3$absentSlotOrEmpty(loadedSection, mc3$isTallPoiStorage());
    }

    @Unique
    private boolean mc3$isTallPoiStorage() {
        // The casts through Object are needed because the mixin class is unrelated to PoiManager
        // at compile time. The comparison is strict: exactly MIN_CUBIC_SECTIONS sections does not
        // count as tall.
        return (Object) this instanceof PoiManager
                && ((SectionStorageAccessor) (Object) this)
                                .mc3$getLevelHeightAccessor()
                                .getSectionsCount()
                        > Cubic.MIN_CUBIC_SECTIONS;
    }

    @Unique
    private static Optional<?> mc3$absentSlotOrEmpty(
            Optional<?> loadedSection, boolean tallPoiStorage) {
        // Only null is replaced. An existing Optional, empty or present, is returned unchanged.
        return tallPoiStorage && loadedSection == null ? Optional.empty() : loadedSection;
    }
}
