/** Stand-in for Minecraft's LevelHeightAccessor: a level's section range. */
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinSectionY();

    int getSectionsCount();

    default int getMaxSectionY() {
        return getMinSectionY() + getSectionsCount() - 1;
    }
}
