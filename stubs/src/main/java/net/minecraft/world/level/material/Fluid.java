/** Stand-in for Minecraft's Fluid: only its identity (registered in BuiltInRegistries.FLUID) matters to MC³. */
package net.minecraft.world.level.material;

/**
 * Concrete and empty here; Minecraft's Fluid is abstract.
 */
public class Fluid {
}
