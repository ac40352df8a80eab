/*
 * Holds the wire forms that several payloads share, plus the helper that names payload types in
 * the mc3 namespace. The payload codecs are built from these, so changing one here changes the
 * wire layout of every payload that uses it.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Wire forms shared by the payload codecs. */
final class PayloadCodecs {
    /**
     * Fixed width: x, y and z as three 4-byte ints, always 12 bytes. Decoding goes through
     * CubePos.of.
     */
    static final StreamCodec<FriendlyByteBuf, CubePos> CUBE_POS = StreamCodec.of(
            (buffer, cube) -> buffer.writeInt(cube.x()).writeInt(cube.y()).writeInt(cube.z()),
            buffer -> CubePos.of(buffer.readInt(), buffer.readInt(), buffer.readInt()));

    /**
     * Written as the full namespace:path string and parsed back with Identifier.parse, so an
     * identifier round-trips through its toString form.
     */
    static final StreamCodec<FriendlyByteBuf, Identifier> IDENTIFIER = StreamCodec.of(
            (buffer, id) -> buffer.writeUtf(id.toString()),
            buffer -> Identifier.parse(buffer.readUtf()));

    /** A light array that may be absent: a presence flag, then its bytes. */
    static final StreamCodec<FriendlyByteBuf, byte[]> NULLABLE_BYTES = StreamCodec.of(
            (buffer, bytes) -> {
                // The flag comes first so the reader knows whether a length-prefixed array
                // follows. For a 2048-byte array the cost is 1 flag byte, a 2-byte VarInt length
                // and 2048 bytes, 2051 in all.
                buffer.writeBoolean(bytes != null);
                if (bytes != null) buffer.writeByteArray(bytes);
            },
            buffer -> buffer.readBoolean() ? buffer.readByteArray() : null);

    static final StreamCodec<FriendlyByteBuf, List<CubeBlockEntityData>> BLOCK_ENTITIES = StreamCodec.of(
            (buffer, entities) -> {
                buffer.writeVarInt(entities.size());
                entities.forEach(entity -> CubeBlockEntityData.CODEC.encode(buffer, entity));
            },
            buffer -> {
                List<CubeBlockEntityData> entities = new ArrayList<>();
                // Counts down from the VarInt size, so a count of 0 decodes to an empty list.
                // List.copyOf then makes the result unmodifiable.
                for (int i = buffer.readVarInt(); i > 0; i--) entities.add(CubeBlockEntityData.CODEC.decode(buffer));
                return List.copyOf(entities);
            });

    private PayloadCodecs() {
    }

    /**
     * For example, type("forget_cube") gives the id mc3:forget_cube.
     */
    static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("mc3", path));
    }
}
