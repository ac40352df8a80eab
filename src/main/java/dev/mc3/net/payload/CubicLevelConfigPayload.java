/*
 * Tells the client which dimension is cubic and what its vertical view distance is, in cubes. The
 * dimension is sent as its identifier string and the distance as a fixed 4-byte int rather than a
 * VarInt, so any int value, negatives included, round-trips.
 */
package dev.mc3.net.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Tells the client that a dimension is cubic, and its vertical view distance in cubes. */
public record CubicLevelConfigPayload(Identifier dimension, int verticalViewDistance) implements CustomPacketPayload {
    public static final Type<CubicLevelConfigPayload> TYPE = PayloadCodecs.type("cubic_level_config");
    public static final StreamCodec<FriendlyByteBuf, CubicLevelConfigPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                PayloadCodecs.IDENTIFIER.encode(buffer, payload.dimension);
                // The decoder reads this back with readInt. Changing only one side to a VarInt
                // would misread the stream.
                buffer.writeInt(payload.verticalViewDistance);
            },
            buffer -> new CubicLevelConfigPayload(PayloadCodecs.IDENTIFIER.decode(buffer), buffer.readInt()));

    @Override
    public Type<CubicLevelConfigPayload> type() {
        return TYPE;
    }
}
