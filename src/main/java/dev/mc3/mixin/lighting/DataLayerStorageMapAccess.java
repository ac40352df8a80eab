package dev.mc3.mixin.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.DataLayerStorageMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the private section map so light telemetry can read its size. */
@Mixin(DataLayerStorageMap.class)
public interface DataLayerStorageMapAccess {
    @Accessor("map") Long2ObjectOpenHashMap<DataLayer> mc3$map();
}
