/** Stand-in for Minecraft's PalettedContainer: a cube of values (16³ block states or 4³ biomes) with ids for the
 * wire; a single value until a second one is set.
 */
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.network.FriendlyByteBuf;

public class PalettedContainer<T> {
    private final int edge;
    private final Object single;
    private Object[] values;
    private final ToIntFunction<T> toId;
    private final IntFunction<T> fromId;

    public PalettedContainer(int edge, T initial, ToIntFunction<T> toId, IntFunction<T> fromId) {
        this.edge = edge;
        this.single = initial;
        this.toId = toId;
        this.fromId = fromId;
    }

    private PalettedContainer(PalettedContainer<T> source) {
        this.edge = source.edge;
        this.single = source.single;
        this.values = source.values == null ? null : source.values.clone();
        this.toId = source.toId;
        this.fromId = source.fromId;
    }

    private int index(int x, int y, int z) {
        return (y * edge + z) * edge + x;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) (values == null ? single : values[index(x, y, z)]);
    }

    @SuppressWarnings("unchecked")
    public T getAndSetUnchecked(int x, int y, int z, T value) {
        if (values == null) {
            if (value == single) return value;
            values = new Object[edge * edge * edge];
            Arrays.fill(values, single);
        }
        int index = index(x, y, z);
        T previous = (T) values[index];
        values[index] = value;
        return previous;
    }

    public PalettedContainer<T> copy() {
        return new PalettedContainer<>(this);
    }

    @SuppressWarnings("unchecked")
    public void write(FriendlyByteBuf buffer) {
        // One var-int id per cell in index order, not Minecraft's palette and packed-bits layout,
        // so only this stub's read decodes it.
        for (int i = 0; i < edge * edge * edge; i++) {
            buffer.writeVarInt(toId.applyAsInt((T) (values == null ? single : values[i])));
        }
    }

    public void read(FriendlyByteBuf buffer) {
        values = new Object[edge * edge * edge];
        for (int i = 0; i < values.length; i++) values[i] = fromId.apply(buffer.readVarInt());
    }
}
