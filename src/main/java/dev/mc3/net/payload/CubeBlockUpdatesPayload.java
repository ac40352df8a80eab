/*
 * Sends a batch of block changes within one cube as two parallel arrays, where entry i of
 * positions pairs with entry i of stateIds. On the wire this is the cube position, a VarInt count,
 * and then, for each change, a 2-byte packed local position followed by a VarInt state id.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Block changes in a cube: local positions ({@code CubePos.packLocal}) and their new block-state ids. */
public record CubeBlockUpdatesPayload(CubePos position, short[] positions, int[] stateIds) implements CustomPacketPayload {
    public static final Type<CubeBlockUpdatesPayload> TYPE = PayloadCodecs.type("cube_block_updates");
    public static final StreamCodec<FriendlyByteBuf, CubeBlockUpdatesPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                PayloadCodecs.CUBE_POS.encode(buffer, payload.position);
                // The count comes from positions alone, and each loop step reads stateIds at the
                // same index.
                buffer.writeVarInt(payload.positions.length);
                for (int i = 0; i < payload.positions.length; i++) {
                    buffer.writeShort(payload.positions[i]).writeVarInt(payload.stateIds[i]);
                }
            },
            buffer -> {
                CubePos position = PayloadCodecs.CUBE_POS.decode(buffer);
                // The count read here sizes both arrays, so a count of 0 gives two empty arrays
                // and the loop does not run.
                short[] positions = new short[buffer.readVarInt()];
                int[] stateIds = new int[positions.length];
                for (int i = 0; i < positions.length; i++) {
                    // Each change is read as a short and then a VarInt, matching the write order.
                    // Swapping them would misalign every later entry.
                    positions[i] = buffer.readShort();
                    stateIds[i] = buffer.readVarInt();
                }
                return new CubeBlockUpdatesPayload(position, positions, stateIds);
            });

    @Override
    public Type<CubeBlockUpdatesPayload> type() {
        return TYPE;
    }
}
