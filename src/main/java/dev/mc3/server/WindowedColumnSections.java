package dev.mc3.server;

import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.jetbrains.annotations.Nullable;

/** Windowed retention: a tall column keeps real sections only inside its level's current section range. */
public final class WindowedColumnSections {
    /** Test-only override for the construction of a new placeholder section in {@link #sweepAfterStep}. */
    @Nullable
    static volatile Function<PalettedContainerFactory, LevelChunkSection> placeholderFactoryOverride;

    private WindowedColumnSections() {
    }

    /**
     * After a generation step, replaces each section of a tall chunk whose Y lies outside the level's section
     * range with a fresh all-air windowed placeholder (its content lives in the cube store), releasing the
     * dropped section. What {@link CanonicalChunkSections#canonicalise} skips is left as it is: shared
     * canonical sections (other columns hold them), placeholders, and sections a writer holds acquired.
     */
    public static void sweepAfterStep(ServerLevel level, ChunkAccess chunk) {
        if (!CanonicalChunkSections.isTallLevel(chunk)) return;
        LevelChunkSection[] sections = chunk.getSections();
        for (int idx = 0; idx < sections.length; idx++) {
            int sectionY = chunk.getMinSectionY() + idx;
            if (sectionY >= level.getMinSectionY() && sectionY <= level.getMaxSectionY()) continue;
            LevelChunkSection section = sections[idx];
            if (CanonicalChunkSections.isCanonicalShared(section) || CanonicalChunkSections.isWindowedPlaceholder(section)
                || CanonicalChunkSections.canonicalAcquireCount(section) > 0) continue;
            Function<PalettedContainerFactory, LevelChunkSection> override = placeholderFactoryOverride;
            LevelChunkSection placeholder = override != null ? override.apply(level.palettedContainerFactory())
                : new LevelChunkSection(level.palettedContainerFactory());
            CanonicalChunkSections.markWindowedPlaceholder(placeholder);
            sections[idx] = placeholder;
        }
    }
}
