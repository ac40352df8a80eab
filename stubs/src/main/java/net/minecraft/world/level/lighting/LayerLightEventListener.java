/** Stand-in for Minecraft's LayerLightEventListener: one light layer's section data and block values. */
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

public interface LayerLightEventListener {
    @Nullable DataLayer getDataLayerData(SectionPos pos);

    int getLightValue(BlockPos pos);
}
