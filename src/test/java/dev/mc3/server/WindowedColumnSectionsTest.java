package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.*;

import dev.mc3.server.CanonicalChunkSectionsTest.Column;
import dev.mc3.server.CanonicalChunkSectionsTest.MarkedSection;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.junit.jupiter.api.Test;

class WindowedColumnSectionsTest {
    @Test
    void marksExactlyTheSectionsOutsideTheLevelRange() {
        PalettedContainerFactory factory = new PalettedContainerFactory(List.of(Holder.direct(new Biome())));
        ServerLevel level = new ServerLevel(new MinecraftServer(), null, 10, 513);
        Column column = new Column(600, factory);
        LevelChunkSection[] sections = column.getSections();
        for (int i = 0; i < sections.length; i++) sections[i] = new MarkedSection(factory);
        ((MarkedSection) sections[599]).mc3$markCanonicalShared();

        WindowedColumnSections.sweepAfterStep(level, column);

        for (int i = 0; i < 599; i++) {
            assertEquals(i < 10 || i > 522, CanonicalChunkSections.isWindowedPlaceholder(sections[i]));
        }
        assertFalse(CanonicalChunkSections.isWindowedPlaceholder(sections[599]));
        // A short chunk's plain sections would throw if marked.
        WindowedColumnSections.sweepAfterStep(level, new Column(24, factory));
    }
}
