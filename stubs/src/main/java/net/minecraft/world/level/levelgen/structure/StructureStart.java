/** Stand-in for Minecraft's StructureStart: a structure started at a column, with its box; round-trips through a tag. */
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

import org.jspecify.annotations.Nullable;

public record StructureStart(@Nullable Structure structure, ChunkPos chunkPos, BoundingBox box) {
    public static final StructureStart INVALID_START =
            new StructureStart(null, new ChunkPos(0, 0), new BoundingBox(0, 0, 0, 0, 0, 0));

    private static final String[] FIELDS = {"SizeX", "SizeY", "SizeZ", "MinX", "MinY", "MinZ", "MaxX", "MaxY", "MaxZ"};

    public boolean isValid() {
        return structure != null;
    }

    public Structure getStructure() {
        return structure;
    }

    public BoundingBox getBoundingBox() {
        return box;
    }

    /**
     * The context is ignored and no pieces are written, unlike Minecraft, which saves the start's
     * pieces through it.
     */
    public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos column) {
        CompoundTag tag = new CompoundTag();
        if (!isValid()) {
            tag.putString("id", "INVALID");
            return tag;
        }
        tag.putString("id", "structure");
        tag.putInt("ChunkX", column.x());
        tag.putInt("ChunkZ", column.z());
        int[] values = {structure.sizeX(), structure.sizeY(), structure.sizeZ(),
                box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()};
        for (int i = 0; i < values.length; i++) tag.putInt(FIELDS[i], values[i]);
        return tag;
    }

    /** The start a tag of {@link #createTag} describes; null for an invalid or unknown tag. */
    public static @Nullable StructureStart loadStaticStart(StructurePieceSerializationContext context,
            CompoundTag tag, long seed) {
        // A tag with id INVALID gives null in this stub, unlike Minecraft, which returns
        // INVALID_START for it.
        if (!tag.getStringOr("id", "").equals("structure")) return null;
        int[] values = new int[FIELDS.length];
        for (int i = 0; i < values.length; i++) values[i] = tag.getIntOr(FIELDS[i], 0);
        return new StructureStart(new Structure(values[0], values[1], values[2]),
                new ChunkPos(tag.getIntOr("ChunkX", 0), tag.getIntOr("ChunkZ", 0)),
                new BoundingBox(values[3], values[4], values[5], values[6], values[7], values[8]));
    }
}
