/*
 * Reports each copy of the block-light section map to LightMapCopyTelemetry under the BLOCK tag.
 */
package dev.mc3.mixin.lighting;

import dev.mc3.lighting.LightMapCopyTelemetry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Records the block light section map before it is copied. */
@Mixin(targets = "net.minecraft.world.level.lighting.BlockLightSectionStorage$BlockDataLayerStorageMap")
public abstract class BlockLightMapCopyTelemetryMixin {
    /**
     * HEAD records the map before any copy work runs; the return value is untouched.
     */
    @Inject(method = "copy", at = @At("HEAD"))
    private void mc3$recordCopy(CallbackInfoReturnable<?> cir) {
        // The accessor interface reads the map from this instance.
        LightMapCopyTelemetry.record(LightMapCopyTelemetry.BLOCK, ((DataLayerStorageMapAccess) this).mc3$map());
    }
}
