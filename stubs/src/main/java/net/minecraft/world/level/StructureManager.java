/** Stand-in for Minecraft's StructureManager: the structures a generation step sees (the stand-in engine reads none). */
package net.minecraft.world.level;

public class StructureManager {
}
