/** Stand-in for Minecraft's ClientboundLevelChunkPacketData: the block-entity output a column decode reports to. */
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkPacketData {
    public interface BlockEntityTagOutput {
    }
}
