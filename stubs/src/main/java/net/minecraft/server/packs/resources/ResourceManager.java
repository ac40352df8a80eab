/** Stand-in for Minecraft's ResourceManager: MC³ only hands it on (as null). */
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
