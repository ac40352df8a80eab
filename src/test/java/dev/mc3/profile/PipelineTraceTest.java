/*
 * Checks that pipeline tracing writes server and client CSV rows under the path prefix given by
 * the mc3.pipelineTrace system property. One cube goes through demand, a sent batch, apply, two
 * light arrivals and render. The server file must then hold one S row for it, and the client file
 * one row each of kinds A, L and R, so the second light arrival adds no row.
 */
package dev.mc3.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

class PipelineTraceTest {
    private static List<String> rows(String file, String kind, CubePos cube) throws Exception {
        Path path = Path.of(System.getProperty("mc3.pipelineTrace") + file);
        // Rows are matched by a leading kind and comma and by the cube's text after a comma, so
        // rows for other cubes and kinds are ignored.
        return Files.readAllLines(path).stream().filter(line -> line.startsWith(kind + ",") && line.contains("," + cube)).toList();
    }

    @Test
    void serverAndClientRowsAreWrittenUnderThePrefix() throws Exception {
        assertTrue(PipelineTrace.enabled());
        // A random x makes it unlikely that the files already hold rows for the same cube.
        CubePos cube = CubePos.of(ThreadLocalRandom.current().nextInt(1_000_000), 2, 3);
        PipelineTrace.onDemand(cube);
        // The function gives 5 for the cube, and that value is expected in the fourth field of the
        // S row.
        PipelineTrace.onSentBatch(List.of(cube), sent -> 5L);
        PipelineTrace.onApplied(cube);
        PipelineTrace.onLightArrived(cube);
        PipelineTrace.onLightArrived(cube);
        PipelineTrace.onRendered(cube);

        List<String> sent = rows("-server.csv", "S", cube);
        assertEquals(1, sent.size());
        String[] fields = sent.getFirst().split(",");
        assertEquals("5", fields[3]);
        assertEquals("-1.0", fields[5]);
        assertEquals(1, rows("-client.csv", "A", cube).size());
        assertEquals(1, rows("-client.csv", "L", cube).size());
        assertEquals(1, rows("-client.csv", "R", cube).size());
    }
}
