/*
 * Carries one block entity's new data for a cube the client already holds. The writer puts the
 * cube position first, as the shared three-int form, and then the entity record. The reader takes
 * them back in that same order because the stream has no field markers.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A block entity's new data in a cube the client holds. */
public record CubeBlockEntityUpdatePayload(CubePos position, CubeBlockEntityData blockEntity) implements CustomPacketPayload {
    /**
     * The id is mc3:cube_block_entity_update, built by PayloadCodecs.type.
     */
    public static final Type<CubeBlockEntityUpdatePayload> TYPE = PayloadCodecs.type("cube_block_entity_update");
    public static final StreamCodec<FriendlyByteBuf, CubeBlockEntityUpdatePayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                PayloadCodecs.CUBE_POS.encode(buffer, payload.position);
                CubeBlockEntityData.CODEC.encode(buffer, payload.blockEntity);
            },
            buffer -> new CubeBlockEntityUpdatePayload(PayloadCodecs.CUBE_POS.decode(buffer), CubeBlockEntityData.CODEC.decode(buffer)));

    @Override
    public Type<CubeBlockEntityUpdatePayload> type() {
        return TYPE;
    }
}
