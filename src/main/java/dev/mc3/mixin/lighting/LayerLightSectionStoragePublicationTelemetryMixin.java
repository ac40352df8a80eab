/*
 * Records a light-map telemetry sample each time swapSectionMap publishes a new
 * visibleSectionData. The hook sits just after that field is written, so it reads the layer, the
 * sizes of changedSections and sectionsAffectedByLightUpdates, and the number of entries in
 * updatingSectionData's map at that moment. Nothing is read or recorded while
 * LightMapCopyTelemetry is disabled.
 */
package dev.mc3.mixin.lighting;

import dev.mc3.lighting.LightMapCopyTelemetry;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.DataLayerStorageMap;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Places measurement right after the visible block/sky section map is swapped in. */
@Mixin(LayerLightSectionStorage.class)
public abstract class LayerLightSectionStoragePublicationTelemetryMixin {
    /**
     * The layer is reported with each sample, so block and sky storages produce separate series.
     */
    @Shadow @Final private LightLayer layer;
    @Shadow @Final protected DataLayerStorageMap<?> updatingSectionData;
    @Shadow @Final protected LongSet changedSections;
    @Shadow @Final protected LongSet sectionsAffectedByLightUpdates;

    @Inject(
            method = "swapSectionMap",
            at = @At(
                    value = "FIELD",
                    target =
                            "Lnet/minecraft/world/level/lighting/LayerLightSectionStorage;"
                                    + "visibleSectionData:Lnet/minecraft/world/level/lighting/"
                                    + "DataLayerStorageMap;",
                    opcode = Opcodes.PUTFIELD,
                    shift = At.Shift.AFTER))
    private void mc3$recordPublication(CallbackInfo ci) {
        // Checking enabled first skips the accessor cast and all size reads when telemetry is off.
        if (LightMapCopyTelemetry.enabled()) {
            // The map is reached through the DataLayerStorageMapAccess accessor; its size counts
            // the sections held in the updating copy.
            int mapSize = ((DataLayerStorageMapAccess) updatingSectionData).mc3$map().size();
            LightMapCopyTelemetry.recordPublication(
                    layer,
                    changedSections.size(),
                    sectionsAffectedByLightUpdates.size(),
                    mapSize);
        }
    }
}
