/*
 * Builds a full 16x16x16 sky-light layer for a section by sampling the light engine's sky listener
 * once per column at the section's bottom block and copying that value up all 16 heights.
 * deriveAbsentSectionSky supplies the sampler, and pack lays the values out in a 2048-byte nibble
 * array wrapped as a CompactLightLayer.
 */
package dev.mc3.server;

import dev.mc3.net.payload.CompactLightLayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Derive sky light for a section without engine data: each column of the section is filled
 * with the engine's sky light value at the section's lowest block of that column.
 */
public final class EngineSkyDerivation {
    private EngineSkyDerivation() {}

    public static CompactLightLayer deriveAbsentSectionSky(
            final LevelLightEngine lightEngine, final SectionPos section) {

        final LayerLightEventListener sky = lightEngine.getLayerListener(LightLayer.SKY);
        final int minX = SectionPos.sectionToBlockCoord(section.x());
        final int minY = SectionPos.sectionToBlockCoord(section.y());
        final int minZ = SectionPos.sectionToBlockCoord(section.z());
        // One mutable cursor is reused for all 256 samples, which works because pack calls the
        // lambda one column at a time.
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        return pack((x, z) -> {
            cursor.set(minX + x, minY, minZ + z);
            return sky.getLightValue(cursor);
        });
    }

    static CompactLightLayer pack(final ColumnValue columnValues) {
        final byte[] sky = new byte[2048];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Masking to four bits keeps a larger value from spilling into the neighbouring
                // nibble of the same byte.
                final int value = columnValues.value(x, z) & 0xF;
                for (int y = 0; y < 16; y++) {
                    // Index runs x fastest, then z, then y; for x=3, z=1, y=2 it is 512+16+3=531,
                    // which is odd, so the value goes in the high nibble of byte 265.
                    final int index = (y << 8) | (z << 4) | x;
                    // OR-ing is enough because the array starts zeroed and each index is written
                    // exactly once.
                    if ((index & 1) == 0) sky[index >> 1] |= (byte) value;
                    else sky[index >> 1] |= (byte) (value << 4);
                }
            }
        }
        return CompactLightLayer.from(new DataLayer(sky));
    }

    @FunctionalInterface
    interface ColumnValue {
        int value(int x, int z);
    }
}
