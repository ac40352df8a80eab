/*
 * Checks the mod's settings screen, opened through its Mod Menu factory. Each control must write
 * its value to mc3.json, and the decoration strategy button must follow the config, be inactive
 * after a join, and show Halo for an unknown key. The open helper builds a fresh screen and
 * returns the rows of its options list. After each test, mc3.json is overwritten with an empty
 * JSON object and the config is reloaded, so saved values do not carry into the next test.
 */
package dev.mc3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mc3.Mc3Config;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Mc3SettingsScreenTest {

    /** Opens the screen from the Mod Menu entry; its rows: header, strategy, then four options. */
    private static List<Object> open() {
        // The factory is given null as the parent screen. The cast below requires the screen's
        // first child to be the options list.
        Screen screen = new Mc3ModMenu().getModConfigScreenFactory().create(null);
        // The screen is initialised at 854 by 480 before its children are read, because the rows
        // come from the widgets it builds.
        screen.init(Minecraft.getInstance(), 854, 480);
        return ((OptionsList) screen.children().getFirst()).rows();
    }

    @AfterEach
    void defaults() throws Exception {
        Files.createDirectories(FabricLoader.getInstance().getConfigDir());
        // With an empty object, load finds no keys, so every setting starts from whatever default
        // Mc3Config assigns.
        Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("mc3.json"), "{}");
        Mc3Config.load();
    }

    @Test
    @SuppressWarnings("unchecked")
    void eachControlSavesItsValue() throws Exception {
        // The level is cleared after start, so this screen opens with no world joined. The other
        // test joins one and finds the strategy button inactive.
        TestClient.start().level = null;
        List<Object> rows = open();
        ((CycleButton<?>) rows.get(1)).onPress();
        int[] values = {7, 23, 24, 25};
        // Rows two to five are the four integer options in order. The file is read right after the
        // last set, so each set must already have saved.
        for (int i = 0; i < 4; i++) ((OptionInstance<Integer>) rows.get(i + 2)).set(values[i]);
        JsonObject saved = JsonParser.parseString(Files.readString(FabricLoader.getInstance().getConfigDir()
                .resolve("mc3.json"))).getAsJsonObject();
        assertEquals("batch", saved.get("decorationStrategy").getAsString());
        assertEquals(7, saved.get("verticalViewDistance").getAsInt());
        assertEquals(23, saved.get("maxCubeUpdatesPerTick").getAsInt());
        assertEquals(24, saved.get("maxActiveLayerGenerations").getAsInt());
        assertEquals(25, saved.get("maxLayerGenerationStartsPerTick").getAsInt());
    }

    @Test
    void strategyIsShownButLockedOnARemoteServerAndAnUnknownKeyShowsHalo() {
        // The join happens before the config is changed and before the screen is opened, so the
        // button is built for a joined level.
        TestClient.join();
        Mc3Config.get().decorationStrategy = "spill";
        CycleButton<?> strategy = (CycleButton<?>) open().get(1);
        assertEquals("Decoration Strategy: Spill", strategy.getMessage().getString());
        assertFalse(strategy.active);
        // An unrecognised key is expected to be labelled Halo rather than rejected.
        Mc3Config.get().decorationStrategy = "bogus";
        assertEquals("Decoration Strategy: Halo", ((CycleButton<?>) open().get(1)).getMessage().getString());
    }
}
