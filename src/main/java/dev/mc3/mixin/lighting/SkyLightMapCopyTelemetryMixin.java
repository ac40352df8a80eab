/*
 * Reports each copy of the sky-light section map to LightMapCopyTelemetry under the SKY tag.
 */
package dev.mc3.mixin.lighting;

import dev.mc3.lighting.LightMapCopyTelemetry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Records the sky light section map before it is copied. */
@Mixin(targets = "net.minecraft.world.level.lighting.SkyLightSectionStorage$SkyDataLayerStorageMap")
public abstract class SkyLightMapCopyTelemetryMixin {
    /**
     * Injected at HEAD, so it sees the map as it is before the copy.
     */
    @Inject(method = "copy", at = @At("HEAD"))
    private void mc3$recordCopy(CallbackInfoReturnable<?> cir) {
        // Passes the map itself, read through the accessor interface.
        LightMapCopyTelemetry.record(LightMapCopyTelemetry.SKY, ((DataLayerStorageMapAccess) this).mc3$map());
    }
}
