package dev.mc3.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Windowed retention: a tall column keeps real sections only inside its level's current section range. */
public final class WindowedColumnSections {
    private WindowedColumnSections() {
    }

    /**
     * After a generation step, marks each section of a tall chunk whose Y lies outside the level's section
     * range as a windowed placeholder (its content lives in the cube store). Shared canonical sections are
     * left as they are: other columns hold them.
     */
    public static void sweepAfterStep(ServerLevel level, ChunkAccess chunk) {
        if (!CanonicalChunkSections.isTallLevel(chunk)) return;
        LevelChunkSection[] sections = chunk.getSections();
        for (int idx = 0; idx < sections.length; idx++) {
            int sectionY = chunk.getMinSectionY() + idx;
            if (sectionY >= level.getMinSectionY() && sectionY <= level.getMaxSectionY()) continue;
            if (!CanonicalChunkSections.isCanonicalShared(sections[idx])) {
                CanonicalChunkSections.markWindowedPlaceholder(sections[idx]);
            }
        }
    }
}
