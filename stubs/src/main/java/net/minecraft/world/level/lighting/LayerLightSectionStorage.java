/** Stand-in for Minecraft's LayerLightSectionStorage: the target of MC³'s publication telemetry. */
package net.minecraft.world.level.lighting;

public abstract class LayerLightSectionStorage<M extends DataLayerStorageMap<M>> {
}
