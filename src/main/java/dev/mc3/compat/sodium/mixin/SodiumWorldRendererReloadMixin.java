/*
 * After Sodium's world renderer reloads, hands its level and the renderer itself to SodiumCompat,
 * which replays the cubes into it.
 */
package dev.mc3.compat.sodium.mixin;

import dev.mc3.compat.sodium.SodiumCompat;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replays the mirrored cubes into Sodium's renderer once it reloaded. */
@Mixin(value = SodiumWorldRenderer.class, remap = false)
public abstract class SodiumWorldRendererReloadMixin {
    @Shadow private ClientLevel level;

    /**
     * TAIL makes the replay run only once the reload has finished.
     */
    @Inject(method = "reload", at = @At("TAIL"))
    private void mc3$replayCubes(CallbackInfo ci) {
        // The cast through Object is how a mixin reaches its target instance as the target's own
        // type.
        SodiumCompat.onRendererReload(level, (SodiumWorldRenderer) (Object) this);
    }
}
