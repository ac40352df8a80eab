/*
 * Sends new light for one cube in the older layout, where sky light and block light are raw byte
 * arrays that may each be absent. Both go through NULLABLE_BYTES, so each is a presence flag
 * followed by its bytes only when present. The decoder reads sky light before block light, the
 * same order the encoder writes them.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jspecify.annotations.Nullable;

/** New light for a cube, in the older form: 2048-byte arrays, null when absent. */
public record CubeLightPayload(CubePos position, byte @Nullable [] skyLight, byte @Nullable [] blockLight) implements CustomPacketPayload {
    public static final Type<CubeLightPayload> TYPE = PayloadCodecs.type("cube_light");
    public static final StreamCodec<FriendlyByteBuf, CubeLightPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                PayloadCodecs.CUBE_POS.encode(buffer, payload.position);
                // A null array costs one false flag byte on the wire and decodes back to null.
                PayloadCodecs.NULLABLE_BYTES.encode(buffer, payload.skyLight);
                PayloadCodecs.NULLABLE_BYTES.encode(buffer, payload.blockLight);
            },
            buffer -> new CubeLightPayload(PayloadCodecs.CUBE_POS.decode(buffer), PayloadCodecs.NULLABLE_BYTES.decode(buffer),
                    PayloadCodecs.NULLABLE_BYTES.decode(buffer)));

    @Override
    public Type<CubeLightPayload> type() {
        return TYPE;
    }
}
