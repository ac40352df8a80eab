/*
 * Sets up the mod's common side, which runs on both client and server. The config loads first.
 * Then nine server-to-client payload types are registered with their codecs, including both the
 * original and V2 forms of the cube and light payloads, so the client can decode either. Last,
 * server start is routed to DeliverySkyGauges, and level load, unload and end-of-tick events are
 * routed to LevelCubeRepository.
 */
package dev.mc3;

import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeWithLightPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.server.DeliverySkyGauges;
import dev.mc3.server.LevelCubeRepository;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** MC³'s common entrypoint. */
public class Mc3 implements ModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("mc3");

	@Override
	public void onInitialize() {
		// Loaded before any payload type or event hook is registered.
		Mc3Config.load();
		// A payload type must be registered with its codec before it can be sent or decoded;
		// registering it here makes the same codec known on both sides.
		PayloadTypeRegistry.playS2C().register(CubicLevelConfigPayload.TYPE, CubicLevelConfigPayload.CODEC);
		PayloadTypeRegistry.playS2C().register(CubeWithLightPayload.TYPE, CubeWithLightPayload.CODEC);
		PayloadTypeRegistry.playS2C().register(CubeWithLightV2Payload.TYPE, CubeWithLightV2Payload.CODEC);
		PayloadTypeRegistry.playS2C().register(CubeLightPayload.TYPE, CubeLightPayload.CODEC);
		PayloadTypeRegistry.playS2C().register(CubeLightV2Payload.TYPE, CubeLightV2Payload.CODEC);
		PayloadTypeRegistry.playS2C().register(ForgetCubePayload.TYPE, ForgetCubePayload.CODEC);
		PayloadTypeRegistry.playS2C().register(CubeBlockUpdatesPayload.TYPE, CubeBlockUpdatesPayload.CODEC);
		PayloadTypeRegistry.playS2C().register(CubeBlockEntityUpdatePayload.TYPE, CubeBlockEntityUpdatePayload.CODEC);
		PayloadTypeRegistry.playS2C().register(VoxyIngestPayload.TYPE, VoxyIngestPayload.CODEC);
		// Runs once as the server starts, before any of its levels load.
		ServerLifecycleEvents.SERVER_STARTING.register(server -> DeliverySkyGauges.onServerStarting());
		// Load and unload each pass the server level involved, so the repository is told about
		// each level separately.
		ServerWorldEvents.LOAD.register((server, level) -> LevelCubeRepository.onLevelLoad(level));
		ServerWorldEvents.UNLOAD.register((server, level) -> LevelCubeRepository.onLevelUnload(level));
		// Fires at the end of each server level's tick and passes that level, which the method
		// reference accepts directly.
		ServerTickEvents.END_WORLD_TICK.register(LevelCubeRepository::onEndLevelTick);
	}
}
