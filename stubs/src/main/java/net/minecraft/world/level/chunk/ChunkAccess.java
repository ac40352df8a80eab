/** Stand-in for Minecraft's ChunkAccess: a column and its section array, one slot per section of the level. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height, PalettedContainerFactory containerFactory) {
        this.chunkPos = pos;
        this.levelHeightAccessor = height;
        this.sections = new LevelChunkSection[height.getSectionsCount()];
        // Every slot gets a new section; Minecraft's constructor takes given sections and fills
        // only the missing ones.
        replaceMissingSections(containerFactory, sections);
    }

    private static void replaceMissingSections(PalettedContainerFactory containerFactory, LevelChunkSection[] sections) {
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] == null) sections[i] = new LevelChunkSection(containerFactory);
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getSectionsCount() {
        return sections.length;
    }

    public int getMinSectionY() {
        return levelHeightAccessor.getMinSectionY();
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSectionY();
    }
}
