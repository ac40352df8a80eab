/*
 * Builds one shared client for the tests. start boots the registries, points the game directory at
 * target/test-game, marks voxy as loaded, creates a client with render distance 2, and runs the
 * common and client entrypoints once per JVM. join replaces the current level by firing the
 * disconnect event, building a fresh ClientLevel and player, and firing the join event. deliver,
 * tick and bytes let tests feed payloads to the client, run the start-of-tick listeners, and
 * serialise a section into raw bytes.
 */
package dev.mc3.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.Mc3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.phys.Vec3;

/** The stand-in game for tests: MC³ started once per JVM with Voxy loaded, and a client (render distance 2) that joins levels. */
public final class TestClient {
    /**
     * A single one-biome container factory, shared by every level join builds and by the sections
     * tests serialise.
     */
    public static final PalettedContainerFactory CONTAINERS = new PalettedContainerFactory(List.of(Holder.direct(new Biome())));
    /**
     * The dimension identifier used as the key of each joined level; tests also send it in config
     * payloads.
     */
    public static final Identifier OVERWORLD = Identifier.parse("minecraft:overworld");
    /**
     * A copy is kept because later joins replace the player whose chat this was.
     */
    static List<Component> startupChat;
    private static Minecraft client;

    private TestClient() {
    }

    /** Runs both entrypoints once; the first player's chat after two ticks is kept. */
    public static synchronized Minecraft start() {
        // The null check under synchronized makes the boot run once per JVM. Later calls just
        // return the same client.
        if (client == null) {
            // Registries are bootstrapped before any block or biome is touched.
            Bootstrap.bootStrap();
            FabricLoader.getInstance().setGameDir(Path.of("target", "test-game"));
            // voxy is marked loaded before the entrypoints run, so their initialisation already
            // sees it.
            FabricLoader.getInstance().setModLoaded("voxy", true);
            client = new Minecraft(new Options(2));
            new Mc3().onInitialize();
            new Mc3Client().onInitializeClient();
            // join calls start again, but client is already assigned by now, so that nested call
            // returns at once.
            join();
            tick();
            tick();
            // This is an immutable snapshot, so chat added later does not change it.
            startupChat = List.copyOf(client.player.chat());
        }
        return client;
    }

    /** Joins a new level (24 sections from Y -4, column 0/0 loaded) in cube 0/0/0. */
    public static ClientLevel join() {
        start();
        // Disconnect fires first, so listeners can drop what they held for the previous level
        // before it is replaced.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
        // Minimum section -4 and 24 sections give block Y from -64 to 319: -4 × 16 is -64, and (-4
        // + 24) × 16 - 1 is 319.
        ClientLevel level = new ClientLevel(ResourceKey.create(Identifier.parse("minecraft:dimension"), OVERWORLD), -4,
                24, CONTAINERS);
        // Only column 0,0 is loaded; other columns stay unloaded until a test loads them.
        level.loadColumn(0, 0);
        client.level = level;
        // Position 8,8,8 lies inside blocks 0 to 15 on each axis, so the player is in cube 0/0/0.
        client.player = new LocalPlayer(level, new Vec3(8, 8, 8));
        // JOIN fires only after the level and player are assigned, so listeners see the new ones.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, client);
        return level;
    }

    public static void deliver(CustomPacketPayload payload) {
        // The test fails if delivery reports that the payload was not handled.
        assertTrue(ClientPlayNetworking.deliver(client, payload));
    }

    public static void tick() {
        // Only the start-of-tick listeners run; nothing for the end of the tick is fired.
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
    }

    public static byte[] bytes(LevelChunkSection section) {
        ByteBuf buffer = Unpooled.buffer();
        section.write(new FriendlyByteBuf(buffer));
        // The array is sized to exactly the readable bytes the section wrote, so nothing extra
        // trails the encoding.
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }
}
