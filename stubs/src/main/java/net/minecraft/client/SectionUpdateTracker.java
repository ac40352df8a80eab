/** Stand-in for Minecraft's SectionUpdateTracker: only the target of MC³'s client mixin (not applied here). */
package net.minecraft.client;

public class SectionUpdateTracker {
}
