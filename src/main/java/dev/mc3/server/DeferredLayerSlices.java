package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

/** Moves harvested layer slices into cube form; here, the post-processing positions. */
final class DeferredLayerSlices {
    private DeferredLayerSlices() {}

    /** Minecraft's post-processing packing ({@code x | y<<4 | z<<8}) as {@link CubePos#packLocal}'s. */
    static short cubeLocalPostProcessing(short packed) {
        return CubePos.packLocal(packed & 0xF, packed >> 4 & 0xF, packed >> 8 & 0xF);
    }
}
