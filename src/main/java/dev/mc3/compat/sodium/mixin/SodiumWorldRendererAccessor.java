/*
 * Mixin accessor interface, applied to Sodium's world renderer, that adds a getter for its render
 * section manager field.
 */
package dev.mc3.compat.sodium.mixin;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes Sodium's section manager to {@link dev.mc3.compat.sodium.SodiumCompat}. */
@Mixin(value = SodiumWorldRenderer.class, remap = false)
public interface SodiumWorldRendererAccessor {
    /**
     * Remapping is off, so this must be the field's exact name in Sodium's class.
     */
    @Accessor("renderSectionManager")
    RenderSectionManager mc3$getRenderSectionManager();
}
