/*
 * Tells the client to drop one cube. The payload is only the cube position, written through the
 * shared CUBE_POS form as three 4-byte ints x, y, z, which is 12 bytes in all.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Tells the client to drop a cube. */
public record ForgetCubePayload(CubePos cubePos) implements CustomPacketPayload {
    /**
     * The id is mc3:forget_cube, built by PayloadCodecs.type.
     */
    public static final Type<ForgetCubePayload> TYPE = PayloadCodecs.type("forget_cube");
    public static final StreamCodec<FriendlyByteBuf, ForgetCubePayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                PayloadCodecs.CUBE_POS.encode(buffer, payload.cubePos);
            },
            buffer -> new ForgetCubePayload(PayloadCodecs.CUBE_POS.decode(buffer)));

    @Override
    public Type<ForgetCubePayload> type() {
        return TYPE;
    }
}
