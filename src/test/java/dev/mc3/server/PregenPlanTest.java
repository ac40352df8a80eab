/*
 * Tests how a pregeneration plan counts columns and cubes, walks columns in rings, resumes
 * mid-walk, clamps to world bounds and sizes ball-shaped plans.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

class PregenPlanTest {
    private static final int BOUND = 1_000_000;
    /**
     * Layer keys 0..1 and 2..5: a vertical span of 0..3 meets both, giving 2 + 2 cubes and two
     * bands per column.
     */
    private static final List<LayerGenerationManager.LayerKey> LAYERS =
            List.of(new LayerGenerationManager.LayerKey(0, 1), new LayerGenerationManager.LayerKey(2, 5));

    /**
     * Drains a cursor, unpacking each long into a column with ChunkPos.getX and getZ.
     */
    private static List<ChunkPos> walk(PregenPlan.ColumnCursor cursor) {
        List<ChunkPos> columns = new ArrayList<>();
        while (cursor.hasNext()) {
            long packed = cursor.next();
            columns.add(new ChunkPos(ChunkPos.getX(packed), ChunkPos.getZ(packed)));
        }
        return columns;
    }

    @Test
    void bandTotalsAndRingOrder() {
        PregenPlan plan = PregenPlan.create(0, 0, 1, 0, 3, LAYERS, -BOUND, BOUND, -BOUND, BOUND);
        assertEquals(9, plan.totalColumns());
        assertEquals(4, plan.cubesPerColumn());
        assertEquals(36, plan.totalCubes());
        assertEquals("36", plan.totalCubesEstimate());
        assertEquals(2, plan.bandsPerColumn());
        List<ChunkPos> order = walk(plan.cursor());
        assertEquals(List.of(new ChunkPos(0, 0), new ChunkPos(-1, -1), new ChunkPos(0, -1), new ChunkPos(1, -1),
                new ChunkPos(1, 0), new ChunkPos(1, 1), new ChunkPos(0, 1), new ChunkPos(-1, 1), new ChunkPos(-1, 0)),
                order);
        // Resuming includes the given column: 1/0 sits at index 4, so the tail holds five columns,
        // and -1/1 at index 7 leaves two.
        assertEquals(order.subList(4, 9), walk(plan.cursorResumingAt(ChunkPos.pack(1, 0))));
        assertEquals(order.subList(7, 9), walk(plan.cursorResumingAt(ChunkPos.pack(-1, 1))));
    }

    @Test
    void boundsClampTheFootprintAndRejectAnAreaOutsideThem() {
        PregenPlan clamped = PregenPlan.create(0, 0, 2, 0, 5, LAYERS, 0, BOUND, -BOUND, BOUND);
        assertEquals(15, clamped.totalColumns());
        assertFalse(walk(clamped.cursor()).stream().anyMatch(column -> column.x() < 0));
        assertThrows(IllegalArgumentException.class, () -> PregenPlan.create(0, 0, 2, 0, 5, LAYERS, 10, 20, 10, 20));
        assertThrows(IllegalArgumentException.class, () -> PregenPlan.create(0, 0, 1, 8, 9, LAYERS, -9, 9, -9, 9));
    }

    @Test
    void ballCountsChordsExactlyAndEstimatesLargeFootprints() {
        List<LayerGenerationManager.LayerKey> deep = List.of(new LayerGenerationManager.LayerKey(-10, 10));
        PregenPlan ball = PregenPlan.createBall(8, 8, 8, 1, deep, -BOUND, BOUND, -BOUND, BOUND);
        assertEquals(7, ball.totalCubes());
        assertEquals("7", ball.totalCubesEstimate());
        assertEquals(3, ball.cubesOf(0, 0).size());
        assertEquals(0, ball.bandsForColumn(1, 1));
        // At radius 300 the estimate carries a "~" prefix. The total lies within 6e4 of π · 300² ·
        // 21, a disc of columns times the 21 cubes of layer -10..10.
        PregenPlan large = PregenPlan.createBall(0, 0, 0, 300, deep, -BOUND, BOUND, -BOUND, BOUND);
        assertEquals("~" + large.totalCubes(), large.totalCubesEstimate());
        assertEquals(Math.PI * 300 * 300 * 21, large.totalCubes(), 6e4);
    }
}
