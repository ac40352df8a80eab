/** Stand-in for Minecraft's SectionPos: a section position, packed into a long as Minecraft packs it (22/20/22 bits). */
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/**
 * A plain record here, whereas Minecraft's SectionPos extends Vec3i and has many more helpers.
 */
public record SectionPos(int x, int y, int z) {
    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    public static SectionPos of(Vec3 position) {
        return new SectionPos(blockToSectionCoord(position.x()), blockToSectionCoord(position.y()),
                blockToSectionCoord(position.z()));
    }

    public static SectionPos of(long packed) {
        return new SectionPos(x(packed), y(packed), z(packed));
    }

    public static int blockToSectionCoord(int coordinate) {
        return coordinate >> 4;
    }

    public static int blockToSectionCoord(double coordinate) {
        return (int) Math.floor(coordinate) >> 4;
    }

    public static int sectionToBlockCoord(int coordinate) {
        return coordinate << 4;
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int x(long packed) {
        return (int) (packed >> 42);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public static long offset(long packed, int dx, int dy, int dz) {
        return asLong(x(packed) + dx, y(packed) + dy, z(packed) + dz);
    }

    public static long getZeroNode(long packed) {
        return asLong(x(packed), 0, z(packed));
    }

    public long asLong() {
        return asLong(x, y, z);
    }
}
