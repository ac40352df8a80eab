/*
 * Pins CubePos limits and encoding: Y 1,875,000 is rejected, while X -1,875,000 and Z 1,874,999
 * are in bounds. Offsets that overflow int or leave the range are refused, and local coordinates
 * pack into one short.
 */
package dev.mc3.api.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class CubePosTest {
    @Test
    void boundsOffsetsAndPacking() {
        assertThrows(IllegalArgumentException.class, () -> CubePos.of(0, 1_875_000, 0));
        assertTrue(CubePos.isInBounds(-1_875_000, 0, 1_874_999));
        // MAX_VALUE plus MAX_VALUE would wrap an int, so the check must report out of bounds
        // rather than accept the wrapped sum.
        assertFalse(CubePos.isOffsetInBounds(Integer.MAX_VALUE, 0, 0, Integer.MAX_VALUE, 0, 0));
        assertFalse(CubePos.isOffsetInBounds(0, -1_875_000, 0, 0, -1, 0));
        assertEquals(Optional.empty(), CubePos.of(0, 1_874_999, 0).tryOffset(0, 1, 0));
        assertEquals(Optional.of(CubePos.of(1, 1_874_999, -1)), CubePos.of(0, 1_874_998, 0).tryOffset(1, 1, -1));
        // Packing traced: x=1 in bits 0-3, z=2 in bits 4-7 and y=15 in bits 8-11 give 0x0F21.
        assertEquals((short) 0x0F21, CubePos.packLocal(1, 15, 2));
        assertEquals("1/-2/3", CubePos.of(1, -2, 3).toString());
    }
}
