/** Stand-in for Minecraft's FriendlyByteBuf: a netty buffer with Minecraft's var-int and array encodings. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public boolean isReadable() {
        return source.isReadable();
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public boolean release() {
        return source.release();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte next = source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        int length = readVarInt();
        if (length > source.readableBytes()) throw new IllegalStateException("ByteArray with size " + length + " is bigger than the buffer");
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public FriendlyByteBuf writeShort(int value) {
        source.writeShort(value);
        return this;
    }

    public short readShort() {
        return source.readShort();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    /**
     * No length limit is checked; Minecraft rejects strings longer than 32767 characters.
     */
    public FriendlyByteBuf writeUtf(String text) {
        return writeByteArray(text.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf() {
        return new String(readByteArray(), StandardCharsets.UTF_8);
    }

    /** A tag as its keys, each followed by a kind byte and the value. */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        // This layout (count, then key, kind 1 to 5, value) is not Minecraft's network NBT, so
        // only this stub's readNbt reads it; a null tag throws, where Minecraft writes an end tag.
        writeVarInt(tag.keySet().size());
        for (String key : tag.keySet()) {
            writeUtf(key);
            switch (tag.get(key)) {
                case String text -> writeByte(1).writeUtf(text);
                case Integer number -> writeByte(2).writeInt(number);
                case Long number -> writeByte(3).source.writeLong(number);
                case byte[] bytes -> writeByte(4).writeByteArray(bytes);
                case CompoundTag nested -> writeByte(5).writeNbt(nested);
                default -> throw new IllegalArgumentException("Cannot write tag value " + tag.get(key));
            }
        }
        return this;
    }

    public CompoundTag readNbt() {
        // No size quota applies, unlike Minecraft's reader.
        CompoundTag tag = new CompoundTag();
        for (int i = readVarInt(); i > 0; i--) {
            String key = readUtf();
            switch (readByte()) {
                case 1 -> tag.putString(key, readUtf());
                case 2 -> tag.putInt(key, readInt());
                case 3 -> tag.putLong(key, source.readLong());
                case 4 -> tag.putByteArray(key, readByteArray());
                case 5 -> tag.put(key, readNbt());
                default -> throw new IllegalStateException("Unknown tag kind under " + key);
            }
        }
        return tag;
    }
}
