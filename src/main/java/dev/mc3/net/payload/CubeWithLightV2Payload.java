/*
 * Sends a whole cube for the client to hold: its serialized section bytes, its block entities, and
 * sky and block light as CompactLightLayer values. The encoding order is cube position,
 * length-prefixed section, VarInt-counted block-entity list, sky layer, then block layer. Decoding
 * relies on Java evaluating constructor arguments left to right to read them back in that same
 * order.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A cube: its section ({@code LevelChunkSection.write} bytes), block entities and compact light. */
public record CubeWithLightV2Payload(CubePos position, byte[] section, List<CubeBlockEntityData> blockEntities,
        CompactLightLayer skyLight, CompactLightLayer blockLight) implements CustomPacketPayload {
    public static final Type<CubeWithLightV2Payload> TYPE = PayloadCodecs.type("cube_with_light_v2");
    public static final StreamCodec<FriendlyByteBuf, CubeWithLightV2Payload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                PayloadCodecs.CUBE_POS.encode(buffer, payload.position);
                buffer.writeByteArray(payload.section);
                // BLOCK_ENTITIES decodes into List.copyOf, so a received payload's block-entity
                // list is unmodifiable.
                PayloadCodecs.BLOCK_ENTITIES.encode(buffer, payload.blockEntities);
                // The light uses the same form as CubeLightV2Payload.
                CompactLightLayer.CODEC.encode(buffer, payload.skyLight);
                CompactLightLayer.CODEC.encode(buffer, payload.blockLight);
            },
            buffer -> new CubeWithLightV2Payload(PayloadCodecs.CUBE_POS.decode(buffer), buffer.readByteArray(),
                    PayloadCodecs.BLOCK_ENTITIES.decode(buffer), CompactLightLayer.CODEC.decode(buffer),
                    CompactLightLayer.CODEC.decode(buffer)));

    @Override
    public Type<CubeWithLightV2Payload> type() {
        return TYPE;
    }
}
