/** Stand-in for Minecraft's StructureStart: a structure started at a column, with its box; round-trips through a tag. */
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

import org.jspecify.annotations.Nullable;

public record StructureStart(Structure structure, ChunkPos chunkPos, BoundingBox box) {
    public Structure getStructure() {
        return structure;
    }

    public BoundingBox getBoundingBox() {
        return box;
    }

    public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos column) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", structure.id().toString());
        tag.putInt("ChunkX", column.x());
        tag.putInt("ChunkZ", column.z());
        int[] size = {structure.sizeX(), structure.sizeY(), structure.sizeZ(), structure.baseY()};
        String[] names = {"SizeX", "SizeY", "SizeZ", "BaseY"};
        for (int i = 0; i < size.length; i++) tag.putInt(names[i], size[i]);
        return tag;
    }

    /** The start a tag of {@link #createTag} describes; null for a tag that is not one. */
    public static @Nullable StructureStart loadStaticStart(StructurePieceSerializationContext context,
            CompoundTag tag, long seed) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        if (id == null) return null;
        Structure structure = new Structure(id, tag.getIntOr("SizeX", 0), tag.getIntOr("SizeY", 0),
                tag.getIntOr("SizeZ", 0), tag.getIntOr("BaseY", 0));
        ChunkPos column = new ChunkPos(tag.getIntOr("ChunkX", 0), tag.getIntOr("ChunkZ", 0));
        return new StructureStart(structure, column, structure.boxAt(column));
    }
}
