package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

import net.minecraft.world.level.ChunkPos;

/**
 * The column work list behind pregeneration outward from a centre, in either a square Y-band shape or a ball shape,
 * covering the configured layers.
 *
 * <p>The two shapes differ in their vertical extent. <b>Band</b> covers every cube of the requested Y range in a
 * square footprint around the centre chunk. <b>Ball</b> covers the cubes within the radius of a block centre, so each
 * column owns the chord of the sphere at its distance from the centre, clipped to the layer coverage.
 *
 * <p>The footprint is clamped to the given column bounds; a footprint lying entirely outside them is rejected.
 *
 * <p>Iteration does not materialise a list: the cursor steps ring by ring outward from the centre, skipping columns
 * outside the bounds, and produces packed chunk positions.
 */
final class PregenPlan {

    /** The largest accepted square radius in chunks; the ball's ring radius is capped at the same value. */
    static final int MAX_RADIUS_CHUNKS = 1_874_999;

    /**
     * The largest footprint, in columns, for which the ball's cube total is counted exactly; above it
     * {@link #totalCubes()} is a volume estimate.
     */
    static final long EXACT_COUNT_MAX_COLUMNS = 250_000L;

    /** Whole-plan shape, fixed for the plan's lifetime. */
    enum Shape {
        /** Sphere of cubes around a block centre: each column owns the cubes within the radius. */
        BALL,
        /** Square footprint over a cube Y range: every column owns the same cubes. */
        BAND
    }

    /** A contiguous inclusive run of cube Ys. */
    record CubeYInterval(int minY, int maxY) {}

    private final int centerChunkX;
    private final int centerChunkZ;
    /**
     * Band: the requested radius. Ball: the requested radius capped at {@link #MAX_RADIUS_CHUNKS};
     * {@link #requestedRadiusChunks} keeps the request.
     */
    private final int radiusChunks;
    private final int minChunkX;
    private final int maxChunkX;
    private final int minChunkZ;
    private final int maxChunkZ;
    private final List<CubeYInterval> coverage;
    private final int bandsPerColumn;
    private final long totalColumns;
    private final Shape shape;
    private final int centreBlockX;
    private final int centreBlockY;
    private final int centreBlockZ;
    private final int requestedRadiusChunks;
    private final long totalCubes;
    private final boolean totalCubesExact;

    private PregenPlan(int centerChunkX, int centerChunkZ, int radiusChunks,
                       int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ,
                       List<CubeYInterval> coverage, int bandsPerColumn,
                       Shape shape, int centreBlockX, int centreBlockY, int centreBlockZ, int requestedRadiusChunks,
                       List<LayerGenerationManager.LayerKey> layers) {
        this.layers = layers;
        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        this.radiusChunks = radiusChunks;
        this.minChunkX = minChunkX;
        this.maxChunkX = maxChunkX;
        this.minChunkZ = minChunkZ;
        this.maxChunkZ = maxChunkZ;
        this.coverage = coverage;
        this.bandsPerColumn = bandsPerColumn;
        this.shape = shape;
        this.centreBlockX = centreBlockX;
        this.centreBlockY = centreBlockY;
        this.centreBlockZ = centreBlockZ;
        this.requestedRadiusChunks = requestedRadiusChunks;
        // The cast to long comes before the multiply: at the largest radius each side is 3,749,999
        // columns, and the product of about 1.4e13 would overflow int.
        this.totalColumns = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        // Every field that countBallCubes reads (totalColumns, coverage, radiusChunks,
        // centreBlockY, the bounds, shape) must already be assigned at this point, so keep these
        // assignments ahead of it.
        if (shape == Shape.BALL) {
            this.totalCubesExact = totalColumns <= EXACT_COUNT_MAX_COLUMNS;
            this.totalCubes = countBallCubes();
        } else {
            this.totalCubesExact = true;
            this.totalCubes = totalColumns * cubesPerColumn();
        }
    }

    /** Builds a square band plan over the given cube Y range, clamping the footprint to the column bounds. */
    static PregenPlan create(int centerChunkX, int centerChunkZ, int radiusChunks, int minCubeY, int maxCubeY,
                             List<LayerGenerationManager.LayerKey> layers, int boundMinChunkX, int boundMaxChunkX,
                             int boundMinChunkZ, int boundMaxChunkZ) {
        if (radiusChunks < 0 || radiusChunks > MAX_RADIUS_CHUNKS) {
            throw new IllegalArgumentException(
                    "radius must be between 0 and " + MAX_RADIUS_CHUNKS + " chunks, got " + radiusChunks);
        }
        if (minCubeY > maxCubeY) {
            throw new IllegalArgumentException("minCubeY must not exceed maxCubeY, got " + minCubeY + " > " + maxCubeY);
        }
        List<CubeYInterval> coverage = cubeCoverage(layers, minCubeY, maxCubeY);
        if (coverage.isEmpty()) {
            throw new IllegalArgumentException(
                    "no configured layer intersects cube Y range " + minCubeY + ".." + maxCubeY);
        }
        int minX = Math.max(centerChunkX - radiusChunks, boundMinChunkX);
        int maxX = Math.min(centerChunkX + radiusChunks, boundMaxChunkX);
        int minZ = Math.max(centerChunkZ - radiusChunks, boundMinChunkZ);
        int maxZ = Math.min(centerChunkZ + radiusChunks, boundMaxChunkZ);
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("the requested area lies entirely outside the world border");
        }
        return new PregenPlan(centerChunkX, centerChunkZ, radiusChunks, minX, maxX, minZ, maxZ,
                coverage, bandsIntersecting(layers, minCubeY, maxCubeY), Shape.BAND, 0, 0, 0, -1, layers);
    }

    /**
     * Builds a ball plan: a sphere of cubes around the block centre. The footprint is the centre's chunk column
     * ± the capped radius, clamped to the column bounds.
     */
    static PregenPlan createBall(int centreBlockX, int centreBlockY, int centreBlockZ, int radiusChunks,
                                 List<LayerGenerationManager.LayerKey> layers, int boundMinChunkX, int boundMaxChunkX,
                                 int boundMinChunkZ, int boundMaxChunkZ) {
        if (radiusChunks < 0) {
            throw new IllegalArgumentException("radius must not be negative, got " + radiusChunks);
        }
        // The whole addressable cube Y range; each column is clipped to the ball later.
        List<CubeYInterval> coverage = cubeCoverage(layers, CubePos.MIN, CubePos.MAX);
        if (coverage.isEmpty()) {
            throw new IllegalArgumentException("the level has no configured layers");
        }
        // An arithmetic shift floors for negative blocks as well, so block -1 maps to chunk -1,
        // not 0.
        int centerChunkX = centreBlockX >> 4;
        int centerChunkZ = centreBlockZ >> 4;
        // The ring radius is capped; the uncapped request is kept for reports.
        int ringRadius = Math.min(radiusChunks, MAX_RADIUS_CHUNKS);
        int minX = Math.max(centerChunkX - ringRadius, boundMinChunkX);
        int maxX = Math.min(centerChunkX + ringRadius, boundMaxChunkX);
        int minZ = Math.max(centerChunkZ - ringRadius, boundMinChunkZ);
        int maxZ = Math.min(centerChunkZ + ringRadius, boundMaxChunkZ);
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("the requested area lies entirely outside the world border");
        }
        // Ball plans pass 0 here because the layer count differs per column; bandsForColumn
        // computes it instead.
        return new PregenPlan(centerChunkX, centerChunkZ, ringRadius, minX, maxX, minZ, maxZ,
                coverage, 0, Shape.BALL,
                centreBlockX, centreBlockY, centreBlockZ, radiusChunks, layers);
    }

    /**
     * The cube Y runs of one ball column: the layer coverage intersected with the sphere's chord at this column,
     * clipped to the addressable Y range. Empty outside the ball.
     */
    List<CubeYInterval> ballColumnIntervals(int chunkX, int chunkZ) {
        if (shape != Shape.BALL) throw new IllegalStateException("ballColumnIntervals is ball-only");
        int dx = chunkX - centerChunkX;
        int dz = chunkZ - centerChunkZ;
        // Long arithmetic is needed because a radius of 1,874,999 squares to about 3.5e12.
        long radiusSquared = (long) radiusChunks * radiusChunks;
        long horizontalSquared = (long) dx * dx + (long) dz * dz;
        if (horizontalSquared > radiusSquared) {
            return List.of();
        }
        // The radius is in chunks but is applied vertically in cubes, since both are 16 blocks.
        // For example, radius 10 at dx=6, dz=0 gives sqrt(64)=8, so the run is
        // centreCubeY-8..centreCubeY+8, which is 17 cubes.
        int yHalf = (int) Math.floor(Math.sqrt(radiusSquared - horizontalSquared));
        // floorDiv rounds down, so block Y -1 falls in cube -1; plain division would give 0.
        int centreCubeY = Math.floorDiv(centreBlockY, 16);
        int minY = Math.max(CubePos.MIN, centreCubeY - yHalf);
        int maxY = Math.min(CubePos.MAX, centreCubeY + yHalf);
        List<CubeYInterval> clipped = new ArrayList<>();
        for (CubeYInterval layer : coverage) {
            int bandMin = Math.max(minY, layer.minY());
            int bandMax = Math.min(maxY, layer.maxY());
            if (bandMin <= bandMax) {
                clipped.add(new CubeYInterval(bandMin, bandMax));
            }
        }
        // Coverage is sorted and disjoint, so these runs stay ascending. cubesOf and columnView's
        // getFirst/getLast depend on that order.
        return List.copyOf(clipped);
    }

    /**
     * Ball cube total: counted column by column when the footprint is small enough, otherwise estimated as the
     * volume of the sphere's slices that the layer coverage occupies, {@code π·(r^2 − t^2)} summed over their heights.
     */
    private long countBallCubes() {
        // Above the limit the count is the integral of π(r²−t²) over each clipped layer span. Each
        // cube spans ±0.5 around its index. This sums slices of the whole sphere, so clamping to
        // the column bounds does not change the estimate.
        if (totalColumns > EXACT_COUNT_MAX_COLUMNS) {
            double radius = radiusChunks;
            int centreCubeY = Math.floorDiv(centreBlockY, 16);
            double volume = 0;
            for (CubeYInterval layer : coverage) {
                // The layer's heights relative to the centre cube, clipped to the sphere.
                double low = Math.max(layer.minY() - centreCubeY - 0.5, -radius);
                double high = Math.min(layer.maxY() - centreCubeY + 0.5, radius);
                if (low < high) {
                    volume += Math.PI * (radius * radius * (high - low) - (high * high * high - low * low * low) / 3.0);
                }
            }
            // The cast truncates the fractional volume toward zero.
            return (long) volume;
        }
        // The exact count builds the interval list for every column in the footprint. That is why
        // the count is limited to EXACT_COUNT_MAX_COLUMNS.
        long total = 0;
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                for (CubeYInterval interval : ballColumnIntervals(x, z)) {
                    total += interval.maxY() - interval.minY() + 1L;
                }
            }
        }
        return total;
    }

    /**
     * Merges the layers' section Y ranges, clipped to {@code [minCubeY, maxCubeY]}, into maximal contiguous runs
     * sorted by lower bound.
     */
    static List<CubeYInterval> cubeCoverage(List<LayerGenerationManager.LayerKey> layers, int minCubeY, int maxCubeY) {
        List<CubeYInterval> intersecting = new ArrayList<>();
        for (LayerGenerationManager.LayerKey layer : layers) {
            int lo = Math.max(minCubeY, layer.minSectionY());
            int hi = Math.min(maxCubeY, layer.maxSectionY());
            if (lo <= hi) {
                intersecting.add(new CubeYInterval(lo, hi));
            }
        }
        intersecting.sort(Comparator.comparingInt(CubeYInterval::minY));
        List<CubeYInterval> merged = new ArrayList<>();
        for (CubeYInterval interval : intersecting) {
            // The +1 also joins runs that merely touch. For example, [0,3] and [4,7] become [0,7],
            // and [0,10] followed by [2,5] stays [0,10] because of the max.
            if (!merged.isEmpty() && interval.minY() <= merged.getLast().maxY() + 1) {
                CubeYInterval last = merged.removeLast();
                merged.add(new CubeYInterval(last.minY(), Math.max(last.maxY(), interval.maxY())));
            } else {
                merged.add(interval);
            }
        }
        // The result is an immutable list. It is empty when no layer meets the range, and both
        // constructors reject that case.
        return List.copyOf(merged);
    }

    /**
     * This counts layers, not merged runs, so two overlapping layers count as 2 even though they
     * form one coverage run.
     */
    static int bandsIntersecting(List<LayerGenerationManager.LayerKey> layers, int minCubeY, int maxCubeY) {
        int count = 0;
        for (LayerGenerationManager.LayerKey band : layers) {
            if (Math.max(minCubeY, band.minSectionY()) <= Math.min(maxCubeY, band.maxSectionY())) {
                count++;
            }
        }
        return count;
    }

    /** A fresh cursor over this plan's columns, starting at the centre. */
    ColumnCursor cursor() {
        // The walk covers the full square of the radius. For ball plans the corner columns outside
        // the sphere are still produced, and ballColumnIntervals returns them empty.
        return new ColumnCursor(centerChunkX, centerChunkZ, radiusChunks, minChunkX, maxChunkX, minChunkZ, maxChunkZ);
    }

    /** A cursor starting at {@code packedColumn}'s position in the ring walk. */
    ColumnCursor cursorResumingAt(long packedColumn) {
        int dx = ChunkPos.getX(packedColumn) - centerChunkX;
        int dz = ChunkPos.getZ(packedColumn) - centerChunkZ;
        // The ring is the Chebyshev distance. These branches invert perimeterX/perimeterZ, with
        // each corner belonging to the side it starts. For example, at ring 1 the offset (1,-1) is
        // index 2, the first step of the high-x side.
        int ring = Math.max(Math.abs(dx), Math.abs(dz));
        long traversalIndex;
        if (ring == 0) {
            traversalIndex = 0;
        } else if (dz == -ring && dx < ring) {
            traversalIndex = dx + ring;
        } else if (dx == ring && dz < ring) {
            traversalIndex = 2L * ring + (dz + ring);
        } else if (dz == ring && dx > -ring) {
            traversalIndex = 4L * ring + (ring - dx);
        } else {
            traversalIndex = 6L * ring + (ring - dz);
        }
        // advance reads the start index before incrementing it, so the resumed column itself comes
        // out first if it is in bounds. A column beyond the radius gives a cursor that is already
        // exhausted.
        return new ColumnCursor(centerChunkX, centerChunkZ, radiusChunks, minChunkX, maxChunkX, minChunkZ, maxChunkZ,
                ring, traversalIndex);
    }

    /** The column's owned cubes, ascending in Y. */
    List<CubePos> cubesOf(int chunkX, int chunkZ) {
        if (shape == Shape.BALL) {
            List<CubePos> ballCubes = new ArrayList<>();
            for (CubeYInterval interval : ballColumnIntervals(chunkX, chunkZ)) {
                for (int y = interval.minY(); y <= interval.maxY(); y++) {
                    ballCubes.add(CubePos.of(chunkX, y, chunkZ));
                }
            }
            // Ball columns outside the sphere return an empty list. Unlike coverage, this list is
            // mutable.
            return ballCubes;
        }
        List<CubePos> result = new ArrayList<>(cubesPerColumn());
        for (CubeYInterval interval : coverage) {
            for (int y = interval.minY(); y <= interval.maxY(); y++) {
                result.add(CubePos.of(chunkX, y, chunkZ));
            }
        }
        return result;
    }

    /** A tracking view over the column alone, centred vertically on its owned cubes and reaching both ends. */
    CubeTrackingView columnView(int chunkX, int chunkZ) {
        // Ball columns outside the sphere have no intervals, and getFirst then throws
        // NoSuchElementException. Callers should pass only columns that own cubes.
        List<CubeYInterval> intervals = shape == Shape.BALL ? ballColumnIntervals(chunkX, chunkZ) : coverage;
        int minY = intervals.getFirst().minY();
        int maxY = intervals.getLast().maxY();
        // Integer division truncates toward zero, so the centre can sit below the midpoint. For
        // -5..0, yMid is -2. Taking the larger half (3) still reaches both ends, and gaps between
        // runs fall inside the view.
        int yMid = (minY + maxY) / 2;
        int verticalRadius = Math.max(yMid - minY, maxY - yMid);
        return CubeTrackingView.of(CubePos.of(chunkX, yMid, chunkZ), 0, verticalRadius);
    }

    /**
     * How many layers this column's cubes intersect: the fixed per-column count for band plans, counted per column
     * for balls (zero outside the ball).
     */
    int bandsForColumn(int chunkX, int chunkZ) {
        if (shape != Shape.BALL) {
            return bandsPerColumn;
        }
        List<CubeYInterval> intervals = ballColumnIntervals(chunkX, chunkZ);
        if (intervals.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (LayerGenerationManager.LayerKey band : bandsLayers()) {
            for (CubeYInterval interval : intervals) {
                if (Math.max(interval.minY(), band.minSectionY())
                        <= Math.min(interval.maxY(), band.maxSectionY())) {
                    count++;
                    // The break counts a layer once even when it meets several of this column's
                    // runs.
                    break;
                }
            }
        }
        return count;
    }

    int centerChunkX() {
        return centerChunkX;
    }

    int centerChunkZ() {
        return centerChunkZ;
    }

    int radiusChunks() {
        return radiusChunks;
    }

    /**
     * The total is recomputed on each call from the coverage runs.
     */
    int cubesPerColumn() {
        int total = 0;
        for (CubeYInterval interval : coverage) {
            total += interval.maxY() - interval.minY() + 1;
        }
        return total;
    }

    int bandsPerColumn() {
        return bandsPerColumn;
    }

    long totalColumns() {
        return totalColumns;
    }

    Shape shape() {
        return shape;
    }

    long totalCubes() {
        return totalCubes;
    }

    /** Display form for reports: exact counts print bare; an estimate is marked with a leading "~". */
    String totalCubesEstimate() {
        return totalCubesExact ? Long.toString(totalCubes) : "~" + totalCubes;
    }

    int centreBlockX() {
        return centreBlockX;
    }

    int centreBlockY() {
        return centreBlockY;
    }

    int centreBlockZ() {
        return centreBlockZ;
    }

    /** The requested ball radius before capping; -1 for band plans. */
    int requestedRadiusChunks() {
        return requestedRadiusChunks;
    }

    /** The configured layers the bands come from. */
    private List<LayerGenerationManager.LayerKey> bandsLayers() {
        return layers;
    }

    private final List<LayerGenerationManager.LayerKey> layers;

    int coverageMinCubeY() {
        // Coverage is never empty here, because both factory methods throw before building an
        // empty plan.
        return coverage.getFirst().minY();
    }

    int coverageMaxCubeY() {
        return coverage.getLast().maxY();
    }

    /**
     * Iterates columns ring by ring outward from the centre, skipping those outside the bounds, without allocating
     * per column. Each ring's perimeter is addressed by a {@code long} index, so a column's place in the walk can be
     * resumed from.
     */
    static final class ColumnCursor {
        private final int centerX;
        private final int centerZ;
        private final int radius;
        private final int minX;
        private final int maxX;
        private final int minZ;
        private final int maxZ;
        private int ring;
        private long index;
        private boolean hasNext;
        private long nextPacked;

        ColumnCursor(int centerX, int centerZ, int radius, int minX, int maxX, int minZ, int maxZ) {
            this(centerX, centerZ, radius, minX, maxX, minZ, maxZ, 0, 0);
        }

        ColumnCursor(int centerX, int centerZ, int radius, int minX, int maxX, int minZ, int maxZ,
                     int startRing, long startIndex) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
            this.minX = minX;
            this.maxX = maxX;
            this.minZ = minZ;
            this.maxZ = maxZ;
            this.ring = startRing;
            this.index = startIndex;
            // Priming here lets hasNext and peek answer before any call to next.
            advance();
        }

        boolean hasNext() {
            return hasNext;
        }

        /** The next in-bounds column without consuming it. */
        long peek() {
            if (!hasNext) {
                throw new NoSuchElementException("pregeneration column cursor is exhausted");
            }
            return nextPacked;
        }

        /** The next column in ring order as a packed {@code ChunkPos}; {@link NoSuchElementException} once exhausted. */
        long next() {
            if (!hasNext) {
                throw new NoSuchElementException("pregeneration column cursor is exhausted");
            }
            long result = nextPacked;
            advance();
            return result;
        }

        private void advance() {
            // Only rings after the starting one begin at index 0, and the first ring continues
            // from startIndex.
            for (; ring <= radius; ring++, index = 0) {
                // Ring 0 is the single centre column, and ring r has 8r columns on its perimeter,
                // for example 16 at ring 2.
                long perimeter = ring == 0 ? 1 : 8L * ring;
                while (index < perimeter) {
                    int cx = perimeterX(ring, index);
                    int cz = perimeterZ(ring, index);
                    index++;
                    // Columns clamped away by the bounds are still stepped over. The scan
                    // therefore costs the full square even when the footprint is cut.
                    if (cx >= minX && cx <= maxX && cz >= minZ && cz <= maxZ) {
                        nextPacked = ChunkPos.pack(cx, cz);
                        hasNext = true;
                        return;
                    }
                }
            }
            hasNext = false;
        }

        /**
         * Position {@code index} on the perimeter of the ring at Chebyshev distance {@code ring}: the low-z side
         * stepping +x, then the high-x side stepping +z, then the high-z side stepping −x, then the low-x side
         * stepping −z.
         */
        private int perimeterX(int ring, long index) {
            if (ring == 0) {
                return centerX;
            }
            long side = 2L * ring;
            if (index < side) {
                // The int cast holds because index is below 8·ring, and ring never exceeds
                // MAX_RADIUS_CHUNKS.
                return centerX - ring + (int) index;
            }
            if (index < 2 * side) {
                return centerX + ring;
            }
            if (index < 3 * side) {
                return centerX + ring - (int) (index - 2 * side);
            }
            return centerX - ring;
        }

        private int perimeterZ(int ring, long index) {
            if (ring == 0) {
                return centerZ;
            }
            long side = 2L * ring;
            if (index < side) {
                return centerZ - ring;
            }
            if (index < 2 * side) {
                return centerZ - ring + (int) (index - side);
            }
            if (index < 3 * side) {
                return centerZ + ring;
            }
            return centerZ + ring - (int) (index - 3 * side);
        }
    }
}
