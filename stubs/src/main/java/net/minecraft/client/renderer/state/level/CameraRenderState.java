/** Stand-in for Minecraft's CameraRenderState: the camera a graph update was computed for. */
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
