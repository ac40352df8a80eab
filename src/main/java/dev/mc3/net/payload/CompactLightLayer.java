/*
 * Sends a light layer in its smallest form. The wire form is the kind's ordinal as one byte, then
 * one value byte for UNIFORM, a length-prefixed array for FULL, and nothing more for ABSENT.
 * from() chooses the kind, and toLegacyBytes() expands it back to a full 2048-byte layer. Each
 * instance is immutable, and every ABSENT is the one shared instance.
 */
package dev.mc3.net.payload;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

/** A light layer as sent: absent, one value for every block, or all 2048 bytes. */
public final class CompactLightLayer {
    /**
     * The ordinal is what is sent, so reordering these constants changes how existing data
     * decodes.
     */
    public enum Kind { ABSENT, UNIFORM, FULL }

    private static final CompactLightLayer ABSENT = new CompactLightLayer(Kind.ABSENT, 0, null);

    public static final StreamCodec<FriendlyByteBuf, CompactLightLayer> CODEC = StreamCodec.of(
            (buffer, layer) -> {
                buffer.writeByte(layer.kind.ordinal());
                if (layer.kind == Kind.UNIFORM) buffer.writeByte(layer.value);
                if (layer.kind == Kind.FULL) buffer.writeByteArray(layer.data);
            },
            buffer -> switch (Kind.values()[buffer.readByte()]) {
                case ABSENT -> ABSENT;
                // Only the low nibble is kept, so a sent 0x1F decodes as 15.
                case UNIFORM -> new CompactLightLayer(Kind.UNIFORM, buffer.readByte() & 0xF, null);
                // Wrapping the array in a DataLayer makes a wrongly sized array fail here rather
                // than later.
                case FULL -> new CompactLightLayer(Kind.FULL, 0, new DataLayer(buffer.readByteArray()).getData());
            });

    private final Kind kind;
    private final int value;
    private final byte @Nullable [] data;

    private CompactLightLayer(Kind kind, int value, byte @Nullable [] data) {
        this.kind = kind;
        this.value = value;
        this.data = data;
    }

    public static CompactLightLayer absent() {
        return ABSENT;
    }

    /** Null is absent; a layer whose nibbles are all equal is uniform; any other is sent in full. */
    public static CompactLightLayer from(@Nullable DataLayer layer) {
        if (layer == null) return ABSENT;
        byte[] bytes = layer.getData();
        byte first = bytes[0];
        // The first byte must hold the same nibble twice; 0x77 (light 7 everywhere) can pass,
        // while 0x70 goes to FULL at once.
        boolean uniform = (first & 0xF) == (first >> 4 & 0xF);
        // Every later byte must equal the first, and the loop stops at the first mismatch.
        for (int i = 1; uniform && i < bytes.length; i++) uniform = bytes[i] == first;
        return uniform
                ? new CompactLightLayer(Kind.UNIFORM, first & 0xF, null)
                : new CompactLightLayer(Kind.FULL, 0, bytes.clone());
    }

    public Kind kind() {
        return kind;
    }

    /** The 2048 bytes of the layer, or null when it is absent. */
    public byte @Nullable [] toLegacyBytes() {
        return switch (kind) {
            case ABSENT -> null;
            case UNIFORM -> {
                byte[] bytes = new byte[DataLayer.SIZE];
                // Both nibbles of each byte take the value; for example, 7 fills every byte with
                // 0x77.
                Arrays.fill(bytes, (byte) (value | value << 4));
                yield bytes;
            }
            // Returns a copy, so a caller that wraps or changes the bytes leaves this layer
            // unchanged.
            case FULL -> data.clone();
        };
    }
}
