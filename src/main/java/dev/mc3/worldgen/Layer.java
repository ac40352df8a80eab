package dev.mc3.worldgen;

import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/**
 * One vertical slice of the world, sections {@code minSectionY..maxSectionY}, filled by its engine generator.
 * The generator's surface rule never places bedrock: a layer's floor is no world floor.
 */
public record Layer(int minSectionY, int maxSectionY, NoiseBasedChunkGenerator generator) {
    public Layer {
        generator = new NoiseBasedChunkGenerator(generator.surfaceY(),
                SurfaceRuleMaterialFilter.withoutGeneratedBedrock(generator.surfaceRule()));
    }
}
