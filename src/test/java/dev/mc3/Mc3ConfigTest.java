/*
 * Tests configuration startup and decoding. Initialising Mc3 against a temporary game directory
 * writes a default JSON file, and server start resets a delivery gauge. A file that does not parse
 * falls back to default values. Legacy and unknown generation modes resolve to fixed modes, and
 * heap sizes map to warning bands.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.mc3.server.DeliverySkyGauges;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mc3ConfigTest {
    @Test
    void startWritesDefaultsAndServerStartResetsGauges(@TempDir Path gameDir) throws Exception {
        // The game directory is set before initialising so that the config file is written under
        // the temporary directory.
        FabricLoader.getInstance().setGameDir(gameDir);
        new Mc3().onInitialize();
        Path file = gameDir.resolve("config/mc3.json");
        assertTrue(Files.isRegularFile(file));
        assertEquals("per_cube", JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .get("generationMode").getAsString());

        // Recording an engine value first means the zero read after SERVER_STARTING shows a reset,
        // not a counter that was never touched.
        DeliverySkyGauges.recordEngine();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(new MinecraftServer());
        assertEquals(0, DeliverySkyGauges.engine());

        // A file that is not valid JSON is reloaded to check that a parse failure leaves the
        // defaults: 4096 cube updates per tick and the "halo" decoration strategy.
        Files.writeString(file, "{ not json");
        Mc3Config.load();
        assertEquals(4096, Mc3Config.get().maxCubeUpdatesPerTick);
        assertEquals("halo", Mc3Config.get().decorationStrategy);
    }

    @Test
    void generationModeRules() {
        // "unifiedGeneration": false with no generationMode gives deferred-band mode. An explicit
        // generationMode outranks that legacy flag. An unrecognised name such as "fast" falls back
        // to per-cube mode.
        Mc3Config legacy = Mc3Config.decode(JsonParser.parseString("{\"unifiedGeneration\": false}").getAsJsonObject());
        assertEquals(Mc3Config.MODE_DEFERRED_BAND, legacy.generationMode);
        assertTrue(legacy.usesDeferredBands());
        Mc3Config explicit = Mc3Config.decode(JsonParser.parseString(
                "{\"unifiedGeneration\": false, \"generationMode\": \"unified\"}").getAsJsonObject());
        assertEquals(Mc3Config.MODE_UNIFIED, explicit.generationMode());
        Mc3Config unknown = Mc3Config.decode(JsonParser.parseString("{\"generationMode\": \"fast\"}").getAsJsonObject());
        assertEquals(Mc3Config.MODE_PER_CUBE, unknown.generationMode());
        assertFalse(unknown.usesDeferredBands());
    }

    @Test
    void heapGuidanceBands() {
        // The bands traced in GiB: 12 gives no warning. 10 gives a "recommended" warning but is
        // still workable. 4 is below the 8 GiB workable minimum, and its warning names the setup
        // text file.
        long gib = 1024L * 1024 * 1024;
        assertNull(Mc3HeapGuidance.warningFor(12 * gib));
        String recommended = Mc3HeapGuidance.warningFor(10 * gib);
        assertTrue(recommended.contains("10.0 GiB; 12 GiB is recommended"));
        assertFalse(Mc3HeapGuidance.isBelowWorkable(10 * gib));
        String low = Mc3HeapGuidance.warningFor(4 * gib);
        assertTrue(low.contains("4.0 GiB. This profile needs 12 GiB (8 GiB workable minimum)"));
        assertTrue(low.contains("MC3-PROFILE-SETUP.txt"));
        assertTrue(Mc3HeapGuidance.isBelowWorkable(4 * gib));
    }
}
