package dev.mc3.profile;

import dev.mc3.api.cube.CubePos;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToLongFunction;

/**
 * End-to-end causality tracing for the snapshot pipeline, switched on by the system property
 * {@code mc3.pipelineTrace} whose value is a file prefix: {@code -Dmc3.pipelineTrace=/tmp/mc3}
 * writes {@code /tmp/mc3-server.csv} and {@code /tmp/mc3-client.csv}. Off by default: when the
 * property is absent {@link #ENABLED} is false and every hook is one boolean test. The server's
 * stamps are {@link System#nanoTime() nanoTime} in milliseconds relative to the first server hook,
 * the client's relative to its first client hook.
 */
public final class PipelineTrace {
    private static final String PREFIX = System.getProperty("mc3.pipelineTrace", "");
    private static final boolean ENABLED = !PREFIX.isEmpty();
    private static final Object LOCK = new Object();
    private static BufferedWriter serverWriter;
    private static BufferedWriter clientWriter;
    private static long serverStartNanos;
    private static long clientStartNanos;
    private static final Map<CubePos, Long> DEMANDED = new HashMap<>();
    private static final Map<CubePos, Long> PREPARED = new HashMap<>();
    private static final Map<CubePos, Long> APPLIED = new HashMap<>();
    private static final Map<CubePos, Long> GATE_QUEUED = new HashMap<>();
    private static final Map<CubePos, Long> MIRRORED = new HashMap<>();
    private static final Map<CubePos, Long> LIT = new HashMap<>();

    private PipelineTrace() {
    }

    /**
     * True when the {@code mc3.pipelineTrace} property was set to a non-empty value. Gates extra
     * work that must cost nothing on the untraced path.
     */
    public static boolean enabled() {
        return ENABLED;
    }

    /** A cube was demanded (server); the first demand keeps its stamp. */
    public static void onDemand(CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            DEMANDED.putIfAbsent(cube, System.nanoTime());
        }
    }

    /** A snapshot finished preparing; the first preparation keeps its stamp. */
    public static void onPrepared(CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            PREPARED.putIfAbsent(cube, System.nanoTime());
        }
    }

    /**
     * A batch was dispatched (server): one row per cube with the time since demand and since
     * preparation. -1 for a stage that never stamped the cube.
     */
    public static void onSentBatch(Iterable<CubePos> cubes, ToLongFunction<CubePos> distanceSq) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            for (CubePos cube : cubes) {
                long sent = System.nanoTime();
                Long demanded = DEMANDED.remove(cube);
                Long prepared = PREPARED.remove(cube);
                writeServerLine(String.format(Locale.ROOT, "S,%s,%s,%d,%.1f,%.1f", relServer(sent),
                    cube, distanceSq.applyAsLong(cube),
                    demanded == null ? -1.0 : millis(sent - demanded),
                    prepared == null ? -1.0 : millis(sent - prepared)));
            }
        }
    }

    /** One server-pipeline state probe for the given tick. */
    public static void onServerState(int tick, String state) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            writeServerLine("T," + relServer(System.nanoTime()) + "," + tick + "," + state);
        }
    }

    /** A snapshot column was applied to the client world (the latest application keeps its stamp). */
    public static void onApplied(CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            long now = System.nanoTime();
            APPLIED.put(cube, now);
            writeClientLine("A," + relClient(now) + "," + cube);
        }
    }

    /** The cube was rendered; clears its pending client stamps. */
    public static void onRendered(CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            long now = System.nanoTime();
            Long applied = APPLIED.remove(cube);
            Long queued = GATE_QUEUED.remove(cube);
            MIRRORED.remove(cube);
            LIT.remove(cube);
            writeClientLine(String.format(Locale.ROOT, "R,%s,%s,%.1f,%.1f", relClient(now), cube,
                applied == null ? -1.0 : millis(now - applied),
                queued == null ? -1.0 : millis(now - queued)));
        }
    }

    /** The cube was queued at the render gate (first queueing keeps its stamp). */
    public static void onRenderGateQueued(CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            GATE_QUEUED.putIfAbsent(cube, System.nanoTime());
        }
    }

    /** The snapshot mirror finished installing the cube. */
    public static void onMirrorInstalled(CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            long now = System.nanoTime();
            MIRRORED.putIfAbsent(cube, now);
            writeClientLine("M," + relClient(now) + "," + cube);
        }
    }

    /** Light arrived for the cube; only the first arrival is written. */
    public static void onLightArrived(CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            long now = System.nanoTime();
            if (LIT.putIfAbsent(cube, now) == null) writeClientLine("L," + relClient(now) + "," + cube);
        }
    }

    /** One client-side state probe for the given tick. */
    public static void onClientState(int tick, String state) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            writeClientLine("C," + relClient(System.nanoTime()) + "," + tick + "," + state);
        }
    }

    /** The client joined. */
    public static void onClientJoin() {
        if (!ENABLED) return;
        synchronized (LOCK) {
            writeClientLine("J," + relClient(System.nanoTime()));
        }
    }

    /** The client entered a world. */
    public static void onWorldEntered() {
        if (!ENABLED) return;
        synchronized (LOCK) {
            writeClientLine("W," + relClient(System.nanoTime()));
        }
    }

    /** A cube was fed to the Voxy path. */
    public static void onVoxyFeed(CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            writeClientLine("I," + relClient(System.nanoTime()) + "," + cube);
        }
    }

    /** A vanilla chunk column was seen on the client. */
    public static void onVanillaColumn(int x, int z) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            writeClientLine("V," + relClient(System.nanoTime()) + "," + x + "," + z);
        }
    }

    private static double millis(long nanos) {
        return nanos / 1_000_000.0;
    }

    private static String relServer(long nanos) {
        if (serverStartNanos == 0L) serverStartNanos = nanos;
        return String.format(Locale.ROOT, "%.0f", millis(nanos - serverStartNanos));
    }

    private static String relClient(long nanos) {
        if (clientStartNanos == 0L) clientStartNanos = nanos;
        return String.format(Locale.ROOT, "%.0f", millis(nanos - clientStartNanos));
    }

    private static void writeServerLine(String line) {
        try {
            if (serverWriter == null) serverWriter = newWriter(PREFIX + "-server.csv");
            serverWriter.write(line);
            serverWriter.write('\n');
            serverWriter.flush();
        } catch (IOException failure) {
            System.err.println("[MC3] pipeline trace write failure: " + failure);
        }
    }

    private static void writeClientLine(String line) {
        try {
            if (clientWriter == null) clientWriter = newWriter(PREFIX + "-client.csv");
            clientWriter.write(line);
            clientWriter.write('\n');
            clientWriter.flush();
        } catch (IOException failure) {
            System.err.println("[MC3] pipeline trace write failure: " + failure);
        }
    }

    private static BufferedWriter newWriter(String fileName) throws IOException {
        Path path = Path.of(fileName).toAbsolutePath();
        Path parent = path.getParent();
        if (parent != null) Files.createDirectories(parent);
        BufferedWriter writer =
            Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        writer.write("#," + System.currentTimeMillis()); // wall-clock anchor line
        writer.write('\n');
        writer.flush();
        return writer;
    }
}
