package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

/** The cubes around a centre: a square horizontally, a column of the vertical radius above and below. */
public record CubeTrackingView(CubePos center, int horizontalRadius, int verticalRadius) {
    public static CubeTrackingView of(CubePos center, int horizontalRadius, int verticalRadius) {
        return new CubeTrackingView(center, horizontalRadius, verticalRadius);
    }

    /** Whether cube {@code (cx, cy, cz)} lies in the view of the given radii around {@code (px, py, pz)}. */
    public static boolean contains(int px, int py, int pz, int horizontal, int vertical, int cx, int cy, int cz) {
        return Math.abs((long) cx - px) <= horizontal
                && Math.abs((long) cz - pz) <= horizontal
                && Math.abs((long) cy - py) <= vertical;
    }
}
