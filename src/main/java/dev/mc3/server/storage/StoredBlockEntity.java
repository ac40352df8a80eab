package dev.mc3.server.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/** A stored block entity at a cube-local position packed as {@code CubePos.packLocal} packs it. */
public record StoredBlockEntity(short localPosition, Identifier type, CompoundTag data) {
    public int localX() {
        return localPosition & 0xF;
    }

    public int localY() {
        return localPosition >> 8 & 0xF;
    }

    public int localZ() {
        return localPosition >> 4 & 0xF;
    }
}
