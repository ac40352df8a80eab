/** Stand-in for Minecraft's DataLayer: 2048 bytes of light nibbles, indexed {@code y<<8 | z<<4 | x}. */
package net.minecraft.world.level.chunk;

public class DataLayer {
    public static final int SIZE = 2048;

    private final byte[] data;

    public DataLayer() {
        // The array is filled at once here, while Minecraft's DataLayer leaves it null until
        // written.
        this(new byte[SIZE]);
    }

    public DataLayer(byte[] data) {
        if (data.length != SIZE) throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
        this.data = data;
    }

    public int get(int x, int y, int z) {
        int index = y << 8 | z << 4 | x;
        return data[index >> 1] >> 4 * (index & 1) & 0xF;
    }

    public void set(int x, int y, int z, int value) {
        int index = y << 8 | z << 4 | x;
        int shift = 4 * (index & 1);
        data[index >> 1] = (byte) (data[index >> 1] & ~(0xF << shift) | (value & 0xF) << shift);
    }

    public byte[] getData() {
        return data;
    }

    public DataLayer copy() {
        return new DataLayer(data.clone());
    }
}
