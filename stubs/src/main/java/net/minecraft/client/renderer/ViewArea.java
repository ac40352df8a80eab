/** Stand-in for Minecraft's ViewArea: the render sections around the camera and the view distance. */
package net.minecraft.client.renderer;

import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;

public class ViewArea {
    private final RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections;
    private final int viewDistance;

    public ViewArea(RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections, int viewDistance) {
        this.sections = sections;
        this.viewDistance = viewDistance;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    /** The render section holding that block, or null outside the area. */
    public SectionRenderDispatcher.@Nullable RenderSection getRenderSectionAt(BlockPos pos) {
        long node = SectionPos.of(pos).asLong();
        for (SectionRenderDispatcher.RenderSection section : sections) {
            if (section.getSectionNode() == node) return section;
        }
        return null;
    }
}
