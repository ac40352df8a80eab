/** Stand-in for Minecraft's SectionRenderDispatcher: its render sections, each at a section node; nothing is meshed. */
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.RotatingSectionStorage;

public class SectionRenderDispatcher {
    public static class RenderSection implements RotatingSectionStorage.Value {
        private long sectionNode;

        public RenderSection(long sectionNode) {
            this.sectionNode = sectionNode;
        }

        @Override
        public long getSectionNode() {
            return sectionNode;
        }

        @Override
        public void setSectionNode(long sectionNode) {
            this.sectionNode = sectionNode;
        }
    }
}
