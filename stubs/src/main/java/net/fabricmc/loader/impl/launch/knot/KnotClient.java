/** Stand-in for Fabric Loader's client launcher (Knot), with the server played by a short script: reads
 * fabric.mod.json, runs the main and client entrypoints, then sends the client a level config, cubes (one whose
 * column loads a tick later), a light, block and block-entity update, a forget and a cube for Voxy (marked loaded),
 * ticks it, disconnects, and prints what the client holds after each step and what Voxy received; then opens MC³'s
 * settings screen from its Mod Menu entry, changes one option and prints the saved config/mc3.json.
 */
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.ClientCubeCache;
import dev.mc3.client.ClientPlayerReadiness;
import dev.mc3.client.CubicClientState;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeBlockEntityData;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.server.CubeData;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredCube;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import me.cortex.voxy.common.world.service.VoxelIngestService;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

public final class KnotClient {
    private static final Identifier OVERWORLD = Identifier.parse("minecraft:overworld");
    private static final PalettedContainerFactory CONTAINERS = new PalettedContainerFactory(List.of(Holder.direct(new Biome())));
    private static final CubePos HOME = CubePos.of(0, 4, 0);
    private static final CubePos EAST = CubePos.of(1, 4, 0);
    private static final CubePos FAR = CubePos.of(0, 9, 0);
    private static final short CHEST = CubePos.packLocal(3, 1, 3);

    private static Minecraft client;
    private static ClientLevel level;

    private KnotClient() {
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Bootstrap.bootStrap();
        FabricLoader.getInstance().setGameDir(Files.createTempDirectory("mc3-example"));
        JsonObject entrypoints;
        // Fabric Loader finds every mod's fabric.mod.json. This stub reads only the first one its
        // class loader finds on the classpath.
        try (var reader = new InputStreamReader(KnotClient.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        client = new Minecraft(new Options(8));
        FabricLoader.getInstance().setModLoaded("voxy", true);
        // Fabric Loader also accepts entrypoint objects that name a language adapter, and method
        // or field references. This stub reads each entry here and under modmenu only as a plain
        // class name, built through its no-argument constructor.
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }
        level = new ClientLevel(ResourceKey.create(Identifier.parse("minecraft:dimension"), OVERWORLD), -512, 1024, CONTAINERS);
        client.level = level;
        client.player = new LocalPlayer(level, new Vec3(8.5, 65, 8.5));
        level.loadColumn(0, 0);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, client);
        tick("joined: column 0/0 loaded, player in cube " + HOME);

        send(new CubicLevelConfigPayload(OVERWORLD, 4), "level config: vertical view distance 4");
        expect(client.levelExtractor.allChangedCount() == 1, "one rebuild after the level config");

        LevelChunkSection floor = new LevelChunkSection(CONTAINERS);
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) floor.setBlockState(x, 0, z, Blocks.STONE.defaultBlockState());
        floor.setBlockState(3, 1, 3, Blocks.CHEST.defaultBlockState());
        CompoundTag chest = new CompoundTag();
        chest.putString("CustomName", "supplies");
        send(CubeData.build(new StoredCube(HOME, bytes(floor),
                List.of(new StoredBlockEntity(CHEST, Identifier.parse("minecraft:chest"), chest)), uniform(15), null)),
                "cube " + HOME + " built by CubeData.build");
        send(CubeData.build(new StoredCube(EAST, bytes(new LevelChunkSection(CONTAINERS)), List.of(), uniform(15), null)),
                "cube " + EAST + " (its column is not loaded yet)");
        tick("tick");
        expect(ClientPlayerReadiness.isReady(), "ready once the player's cube arrived");

        level.loadColumn(1, 0);
        tick("column 1/0 loaded, tick");
        expect(mirrored(EAST) != null, "the pending mirror installed");

        DataLayer torchLight = new DataLayer();
        torchLight.set(5, 1, 5, 14);
        send(new CubeLightV2Payload(HOME, CompactLightLayer.from(new DataLayer(uniform(15))), CompactLightLayer.from(torchLight)),
                "light update for " + HOME);
        send(new CubeBlockUpdatesPayload(EAST, new short[] {CubePos.packLocal(5, 0, 5)},
                new int[] {Block.getId(Blocks.TORCH.defaultBlockState())}), "block update: a torch in " + EAST);
        chest.putString("CustomName", "loot");
        send(new CubeBlockEntityUpdatePayload(HOME, new CubeBlockEntityData((byte) (3 << 4 | 3), (byte) 1,
                Identifier.parse("minecraft:chest"), chest)), "block-entity update for the chest");
        send(new ForgetCubePayload(EAST), "forget " + EAST);
        expect(!ClientCubeCache.storedCubes().contains(EAST) && mirrored(EAST).hasOnlyAir(), "the forgotten cube dropped");
        send(new VoxyIngestPayload(FAR, bytes(floor), CompactLightLayer.from(new DataLayer(uniform(15))),
                CompactLightLayer.absent()), "cube " + FAR + " for Voxy's distant terrain");
        expect(VoxelIngestService.ingested().containsKey(SectionPos.of(FAR.x(), FAR.y(), FAR.z())), "Voxy ingested it");
        VoxelIngestService.ingested().entrySet().stream().sorted(Map.Entry.comparingByKey(Comparator.comparing(SectionPos::asLong)))
                .forEach(entry -> System.out.printf("   voxy received %d/%d/%d: %d blocks, sky %s, block light %s%n",
                        entry.getKey().x(), entry.getKey().y(), entry.getKey().z(), blocks(entry.getValue().section()),
                        CompactLightLayer.from(entry.getValue().skyLight()).kind(),
                        CompactLightLayer.from(entry.getValue().blockLight()).kind()));

        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
        client.level = null;
        show("disconnected");
        expect(ClientCubeCache.storedCubes().isEmpty() && !ClientPlayerReadiness.isReady(), "nothing held after disconnect");
        for (Component line : client.player.chat()) System.out.println("chat: " + line.getString());

        Screen mods = new Screen(Component.literal("Mods")) {
        };
        for (JsonElement name : entrypoints.getAsJsonArray("modmenu")) {
            Screen screen = ((ModMenuApi) Class.forName(name.getAsString()).getConstructor().newInstance())
                    .getModConfigScreenFactory().create(mods);
            screen.init(client, 854, 480);
            System.out.println("== Mod Menu opened '" + screen.getTitle().getString() + "' over '" + mods.getTitle().getString() + "'");
            List<Object> rows = ((OptionsList) screen.children().getFirst()).rows();
            for (Object row : rows) System.out.println("   " + (row instanceof OptionInstance<?> option ? option.label()
                    : row instanceof CycleButton<?> button ? button.getMessage() : (Component) row).getString());
            OptionInstance<Integer> vertical = (OptionInstance<Integer>) rows.get(2);
            vertical.set(6);
            System.out.println("== set " + vertical.label().getString() + "; saved config/mc3.json:");
            System.out.println(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("mc3.json")));
        }
    }

    private static void send(CustomPacketPayload payload, String step) {
        expect(ClientPlayNetworking.deliver(client, payload), "a handler for " + payload.type().id());
        show(step);
    }

    private static void tick(String step) {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        show(step);
    }

    private static void show(String step) {
        System.out.println("== " + step);
        System.out.printf("   cubic=%s vertical=%d rebuilds=%d ready=%s cubes=%d%n", CubicClientState.isCubic(client.level),
                CubicClientState.effectiveVerticalViewDistance(level, client.options.getEffectiveRenderDistance()),
                client.levelExtractor.allChangedCount(), ClientPlayerReadiness.isReady(), ClientCubeCache.storedCubes().size());
        ClientCubeCache.storedCubes().stream().sorted(Comparator.comparing(CubePos::toString)).forEach(cube -> {
            LevelChunkSection mirror = mirrored(cube);
            SectionPos section = SectionPos.of(cube.x(), cube.y(), cube.z());
            BlockEntity chest = ClientCubeCache.blockEntity(cube, CHEST);
            System.out.printf("   cube %s: column %s, sky %s, block light %s, block light at 5/1/5 = %d%s%n", cube,
                    mirror == null ? "not loaded (mirror pending)" : "holds it with " + blocks(mirror) + " blocks",
                    CompactLightLayer.from(level.getLightEngine().getLayerListener(LightLayer.SKY).getDataLayerData(section)).kind(),
                    CompactLightLayer.from(level.getLightEngine().getLayerListener(LightLayer.BLOCK).getDataLayerData(section)).kind(),
                    level.getLightEngine().getLayerListener(LightLayer.BLOCK).getLightValue(new BlockPos(
                            SectionPos.sectionToBlockCoord(cube.x()) + 5, SectionPos.sectionToBlockCoord(cube.y()) + 1,
                            SectionPos.sectionToBlockCoord(cube.z()) + 5)),
                    chest == null ? "" : ", chest " + chest.saveWithoutMetadata(level.registryAccess()));
        });
    }

    private static LevelChunkSection mirrored(CubePos cube) {
        ChunkAccess column = level.getChunk(cube.x(), cube.z(), ChunkStatus.FULL, false);
        return column == null ? null : column.getSection(column.getSectionIndexFromSectionY(cube.y()));
    }

    private static int blocks(LevelChunkSection section) {
        int count = 0;
        for (int i = 0; i < 4096; i++) if (!section.getBlockState(i & 15, i >> 8, i >> 4 & 15).isAir()) count++;
        return count;
    }

    private static byte[] bytes(LevelChunkSection section) {
        ByteBuf buffer = Unpooled.buffer();
        section.write(new FriendlyByteBuf(buffer));
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }

    private static byte[] uniform(int value) {
        byte[] layer = new byte[DataLayer.SIZE];
        Arrays.fill(layer, (byte) (value | value << 4));
        return layer;
    }

    private static void expect(boolean condition, String what) {
        if (!condition) throw new IllegalStateException("example failed: expected " + what);
    }
}
