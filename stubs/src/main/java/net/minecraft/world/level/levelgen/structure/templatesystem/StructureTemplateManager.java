/** Stand-in for Minecraft's StructureTemplateManager: MC³ only hands it on. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
