/*
 * Sends new light for one cube, with both sky light and block light as CompactLightLayer rather
 * than nullable byte arrays. Encoding writes the cube position, then the sky layer, then the block
 * layer, each through CompactLightLayer.CODEC. The decoder reads them in that order, so sky must
 * stay before block on both sides.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** New light for a cube the client holds. */
public record CubeLightV2Payload(CubePos position, CompactLightLayer skyLight, CompactLightLayer blockLight) implements CustomPacketPayload {
    /**
     * This id differs from the older cube_light id, so the two light forms are separate payload
     * types.
     */
    public static final Type<CubeLightV2Payload> TYPE = PayloadCodecs.type("cube_light_v2");
    public static final StreamCodec<FriendlyByteBuf, CubeLightV2Payload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                PayloadCodecs.CUBE_POS.encode(buffer, payload.position);
                CompactLightLayer.CODEC.encode(buffer, payload.skyLight);
                CompactLightLayer.CODEC.encode(buffer, payload.blockLight);
            },
            buffer -> new CubeLightV2Payload(PayloadCodecs.CUBE_POS.decode(buffer), CompactLightLayer.CODEC.decode(buffer),
                    CompactLightLayer.CODEC.decode(buffer)));

    @Override
    public Type<CubeLightV2Payload> type() {
        return TYPE;
    }
}
