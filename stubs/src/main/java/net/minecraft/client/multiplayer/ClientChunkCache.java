/** Stand-in for Minecraft's ClientChunkCache: only the target of MC³'s client mixin (not applied here). */
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
}
