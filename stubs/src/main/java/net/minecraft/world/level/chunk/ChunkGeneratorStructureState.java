/** Stand-in for Minecraft's ChunkGeneratorStructureState: a level's structure sets, seed and random state. */
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public record ChunkGeneratorStructureState(RandomState randomState, List<Holder<StructureSet>> possibleStructureSets,
        long levelSeed) {
    public long getLevelSeed() {
        return levelSeed;
    }
}
