/** Stand-in for Minecraft's LevelLightEngine: keeps the section data queued into it, per layer. A block in a
 * section with no data reads 0 block light and, for sky light, the bottom value of the nearest section with data
 * above it in the column (15, open sky, when there is none).
 */
package net.minecraft.world.level.lighting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

public class LevelLightEngine {
    private final Layer sky = new Layer(true);
    private final Layer block = new Layer(false);

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.SKY ? sky : block;
    }

    /** Keeps {@code data} for the section; null drops it. */
    public void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
        Map<SectionPos, DataLayer> sections = (layer == LightLayer.SKY ? sky : block).sections;
        // Stored at once here, unlike Minecraft, which holds queued data until its next run of
        // light updates.
        if (data == null) sections.remove(pos);
        else sections.put(pos, data.copy());
    }

    /** Whether light is on in the section's column: some section data of it was queued. */
    public boolean lightOnInColumn(long sectionNode) {
        SectionPos column = SectionPos.of(sectionNode);
        return Stream.of(sky, block).anyMatch(layer -> layer.sections.keySet().stream()
                .anyMatch(pos -> pos.x() == column.x() && pos.z() == column.z()));
    }

    private static final class Layer implements LayerLightEventListener {
        private final boolean sky;
        private final Map<SectionPos, DataLayer> sections = new ConcurrentHashMap<>();

        Layer(boolean sky) {
            this.sky = sky;
        }

        @Override
        public @Nullable DataLayer getDataLayerData(SectionPos pos) {
            return sections.get(pos);
        }

        @Override
        public int getLightValue(BlockPos pos) {
            SectionPos section = SectionPos.of(pos);
            DataLayer data = sections.get(section);
            int x = pos.getX() & 15;
            int z = pos.getZ() & 15;
            if (data != null) return data.get(x, pos.getY() & 15, z);
            if (!sky) return 0;
            SectionPos above = null;
            for (SectionPos candidate : sections.keySet()) {
                if (candidate.x() == section.x() && candidate.z() == section.z() && candidate.y() > section.y()
                        && (above == null || candidate.y() < above.y())) above = candidate;
            }
            return above == null ? 15 : sections.get(above).get(x, 0, z);
        }
    }
}
