/*
 * Sends one cube's serialized section bytes with its sky and block light, for Voxy's level of
 * detail, and carries no block entities. The layout is CubeWithLightV2Payload's without the
 * block-entity list: cube position, length-prefixed section bytes, sky layer, then block layer.
 * The decoder reads them back in the same order.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A cube for Voxy's level of detail: its section ({@code LevelChunkSection.write} bytes) and light. */
public record VoxyIngestPayload(CubePos cubePos, byte[] sectionData, CompactLightLayer skyLight, CompactLightLayer blockLight) implements CustomPacketPayload {
    public static final Type<VoxyIngestPayload> TYPE = PayloadCodecs.type("voxy_ingest");
    public static final StreamCodec<FriendlyByteBuf, VoxyIngestPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                PayloadCodecs.CUBE_POS.encode(buffer, payload.cubePos);
                // The length prefix lets the decoder find where the section bytes end and the
                // light layers begin.
                buffer.writeByteArray(payload.sectionData);
                CompactLightLayer.CODEC.encode(buffer, payload.skyLight);
                CompactLightLayer.CODEC.encode(buffer, payload.blockLight);
            },
            buffer -> new VoxyIngestPayload(PayloadCodecs.CUBE_POS.decode(buffer), buffer.readByteArray(),
                    CompactLightLayer.CODEC.decode(buffer), CompactLightLayer.CODEC.decode(buffer)));

    @Override
    public Type<VoxyIngestPayload> type() {
        return TYPE;
    }
}
