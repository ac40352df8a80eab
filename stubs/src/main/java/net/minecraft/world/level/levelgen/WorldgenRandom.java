/** Stand-in for Minecraft's WorldgenRandom: a random source seeded per column for large features. */
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom implements RandomSource {
    private final RandomSource source;

    public WorldgenRandom(RandomSource source) {
        this.source = source;
    }

    /** Seeds from the level seed and the column, so every column draws its own sequence. */
    public void setLargeFeatureSeed(long levelSeed, int chunkX, int chunkZ) {
        setSeed(levelSeed);
        long xScale = nextLong();
        long zScale = nextLong();
        setSeed(chunkX * xScale ^ chunkZ * zScale ^ levelSeed);
    }

    @Override
    public void setSeed(long seed) {
        source.setSeed(seed);
    }

    @Override
    public int nextInt(int bound) {
        return source.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return source.nextLong();
    }
}
