package dev.mc3.net.payload;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** A block entity as sent with its cube: local position ({@code x<<4 | z}, y), type and data. */
public record CubeBlockEntityData(byte packedXZ, byte localY, Identifier type, CompoundTag data) {
    public static final StreamCodec<FriendlyByteBuf, CubeBlockEntityData> CODEC = StreamCodec.of(
            (buffer, entity) -> {
                buffer.writeByte(entity.packedXZ).writeByte(entity.localY);
                PayloadCodecs.IDENTIFIER.encode(buffer, entity.type);
                buffer.writeNbt(entity.data);
            },
            buffer -> new CubeBlockEntityData(buffer.readByte(), buffer.readByte(),
                    PayloadCodecs.IDENTIFIER.decode(buffer), buffer.readNbt()));
}
