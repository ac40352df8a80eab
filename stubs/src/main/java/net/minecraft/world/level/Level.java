/** Stand-in for Minecraft's Level: a dimension of a given section range. */
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

public abstract class Level implements LevelHeightAccessor {
    private final ResourceKey<Level> dimension;
    private final int minSectionY;
    private final int sectionsCount;

    protected Level(ResourceKey<Level> dimension, int minSectionY, int sectionsCount) {
        this.dimension = dimension;
        this.minSectionY = minSectionY;
        this.sectionsCount = sectionsCount;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public int getMinSectionY() {
        return minSectionY;
    }

    @Override
    public int getSectionsCount() {
        return sectionsCount;
    }
}
