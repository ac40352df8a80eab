/*
 * Checks DecorationStrategy: each key parses back to its constant, the cube-Y bands a strategy
 * decorates, and the anchor column of a tile, using negative coordinates where rounding matters.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

class DecorationStrategyTest {
    @Test
    void keysParseBackAndUnknownKeysThrow() {
        for (DecorationStrategy strategy : DecorationStrategy.values()) {
            assertEquals(strategy, DecorationStrategy.parse(strategy.key()));
        }
        assertThrows(IllegalArgumentException.class, () -> DecorationStrategy.parse("tiles"));
        assertThrows(IllegalArgumentException.class, () -> DecorationStrategy.parse(null));
    }

    @Test
    void bandsAlignToTheGridBelowZero() {
        // The expected band starts (-3 for -1, -6 for -4, 3 for 5) round toward negative infinity,
        // not toward zero.
        assertEquals(-3, DecorationStrategy.BATCH_GROUP.decorationMinCubeY(-1));
        assertEquals(-1, DecorationStrategy.SPILL.decorationMaxCubeY(-1));
        assertEquals(-6, DecorationStrategy.bandMinCubeY(-4));
        assertEquals(3, DecorationStrategy.bandMinCubeY(5));
        // HALO's band is only the cube itself.
        assertEquals(-4, DecorationStrategy.HALO.decorationMinCubeY(-4));
        assertEquals(-4, DecorationStrategy.HALO.decorationMaxCubeY(-4));
    }

    @Test
    void tileAnchorIsTheMiddleColumn() {
        // The expected anchors are the middles of three-column tiles aligned downward: -1 lies in
        // -3..-1, middle -2; 5 lies in 3..5, middle 4.
        assertEquals(new ChunkPos(1, 1), DecorationStrategy.tileAnchor(new ChunkPos(0, 2)));
        assertEquals(new ChunkPos(-2, 4), DecorationStrategy.tileAnchor(new ChunkPos(-1, 5)));
        assertEquals(new ChunkPos(-2, -2), DecorationStrategy.tileAnchor(new ChunkPos(-3, -3)));
    }
}
