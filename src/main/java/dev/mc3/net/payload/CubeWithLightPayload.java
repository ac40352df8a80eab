/*
 * Sends a whole cube in the older form: its raw section bytes, its block entities and its optional
 * light arrays. The fields go out as cube position, length-prefixed section bytes, the
 * block-entity list from BLOCK_ENTITIES, and then sky and block light, each behind a presence
 * flag. The decoder's constructor arguments are evaluated left to right, which keeps the reads in
 * the encoder's order.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jspecify.annotations.Nullable;

/** A cube in the older form: as {@link CubeWithLightV2Payload}, light as 2048-byte arrays (null when absent). */
public record CubeWithLightPayload(CubePos position, byte[] section, List<CubeBlockEntityData> blockEntities,
        byte @Nullable [] skyLight, byte @Nullable [] blockLight) implements CustomPacketPayload {
    public static final Type<CubeWithLightPayload> TYPE = PayloadCodecs.type("cube_with_light");
    public static final StreamCodec<FriendlyByteBuf, CubeWithLightPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                PayloadCodecs.CUBE_POS.encode(buffer, payload.position);
                // writeByteArray puts a VarInt length in front, so readByteArray knows where the
                // section ends and the block entities begin.
                buffer.writeByteArray(payload.section);
                PayloadCodecs.BLOCK_ENTITIES.encode(buffer, payload.blockEntities);
                // Light comes last, after the variable-length parts, and each array may be absent
                // on its own.
                PayloadCodecs.NULLABLE_BYTES.encode(buffer, payload.skyLight);
                PayloadCodecs.NULLABLE_BYTES.encode(buffer, payload.blockLight);
            },
            buffer -> new CubeWithLightPayload(PayloadCodecs.CUBE_POS.decode(buffer), buffer.readByteArray(),
                    PayloadCodecs.BLOCK_ENTITIES.decode(buffer), PayloadCodecs.NULLABLE_BYTES.decode(buffer),
                    PayloadCodecs.NULLABLE_BYTES.decode(buffer)));

    @Override
    public Type<CubeWithLightPayload> type() {
        return TYPE;
    }
}
