package dev.mc3.worldgen.structure;

/** A generated structure start: its key, its bounds in the cubic world, and what the provider keeps of it. */
public record CubicStructureStart<T>(CubicStructureKey key, CubicStructureBounds bounds, T payload) {
}
