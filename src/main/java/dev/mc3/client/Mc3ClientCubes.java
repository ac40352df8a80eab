/*
 * Registers the client receivers that send cube, light, block-update, block-entity and forget
 * payloads to ClientCubeCache and level config to CubicClientState. When the voxy mod is loaded,
 * it also decodes Voxy ingest payloads into a chunk section and light layers for CompatHooks. A
 * start-of-tick hook runs the one-shot WORLD_ENTERED trace and the per-tick cache, readiness,
 * mirror-retry and resync work. On disconnect it resets the traced flag and clears each
 * client-side store, so the tick and disconnect handlers share that flag.
 */
package dev.mc3.client;

import dev.mc3.api.cube.CubePos;
import dev.mc3.compat.CompatHooks;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeWithLightPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.profile.PipelineTrace;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Client-side receiver for MC³ cube payloads. Registers the handlers that hand incoming cubes,
 * light, block updates and forget notices to {@link ClientCubeCache}, plus the optional Voxy feed.
 */
public final class Mc3ClientCubes {
	/**
	 * Set by the tick handler and reset on disconnect, so each new session traces WORLD_ENTERED
	 * once.
	 */
	private static boolean worldEnteredTraced;

	private Mc3ClientCubes() {
	}

	/** Traces {@code WORLD_ENTERED} once, on the first tick with a level and no screen or overlay. */
	private static void traceWorldEntered(final Minecraft client) {
		// Returns early while already traced, with no level, or while a screen or overlay is open,
		// so the flag flips only when the world is actually visible.
		if (worldEnteredTraced || client.level == null
			|| client.gui.screen() != null
			|| client.gui.overlay() != null) return;
		worldEnteredTraced = true;
		PipelineTrace.onWorldEntered();
	}

	/** Wires the cube-payload receivers, the per-tick work and the disconnect-time cleanup. */
	public static void init() {
		ClientPlayNetworking.registerGlobalReceiver(
			CubicLevelConfigPayload.TYPE,
			(payload, context) -> CubicClientState.onLevelConfig(context.client(), payload)
		);
		ClientPlayNetworking.registerGlobalReceiver(
			CubeWithLightPayload.TYPE,
			(payload, context) -> ClientCubeCache.applyCube(context.client(), payload)
		);
		// The V1 and V2 wire versions both go to ClientCubeCache.applyCube, as the two light
		// versions below both go to applyCubeLight.
		ClientPlayNetworking.registerGlobalReceiver(
			CubeWithLightV2Payload.TYPE,
			(payload, context) -> ClientCubeCache.applyCube(context.client(), payload)
		);
		ClientPlayNetworking.registerGlobalReceiver(
			CubeLightPayload.TYPE,
			(payload, context) -> ClientCubeCache.applyCubeLight(context.client(), payload)
		);
		ClientPlayNetworking.registerGlobalReceiver(
			CubeLightV2Payload.TYPE,
			(payload, context) -> ClientCubeCache.applyCubeLight(context.client(), payload)
		);
		ClientPlayNetworking.registerGlobalReceiver(
			ForgetCubePayload.TYPE,
			(payload, context) -> ClientCubeCache.forgetCube(context.client(), payload)
		);
		ClientPlayNetworking.registerGlobalReceiver(
			CubeBlockUpdatesPayload.TYPE,
			(payload, context) -> ClientCubeCache.applyBlockUpdates(context.client(), payload)
		);
		ClientPlayNetworking.registerGlobalReceiver(
			CubeBlockEntityUpdatePayload.TYPE,
			(payload, context) -> ClientCubeCache.applyBlockEntityUpdate(context.client(), payload)
		);
		// The Voxy receiver exists only when the voxy mod is present; without it, this payload
		// type has no receiver.
		if (FabricLoader.getInstance().isModLoaded("voxy")) {
			ClientPlayNetworking.registerGlobalReceiver(
				VoxyIngestPayload.TYPE,
				(payload, context) -> {
					ClientLevel level = context.client().level;
					// The payload is dropped while no level exists, because the section's
					// container factory comes from the level.
					if (level == null) return;
					CubePos cube = payload.cubePos();
					LevelChunkSection section = new LevelChunkSection(level.palettedContainerFactory());
					FriendlyByteBuf input = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.sectionData()));
					try {
						section.read(input);
						// Bytes left over after reading mean the data did not match the section
						// layout, so it throws instead of passing on a section that is only partly
						// right.
						if (input.isReadable()) {
							throw new IllegalArgumentException(
								"Voxy cube section has " + input.readableBytes() + " trailing bytes"
							);
						}
					} finally {
						// Releases the wrapped buffer even when the read or the trailing-byte
						// check throws.
						input.release();
					}
					byte[] skyBytes = payload.skyLight().toLegacyBytes();
					byte[] blockBytes = payload.blockLight().toLegacyBytes();
					// Null legacy bytes become a null DataLayer, which is passed to the hook as
					// missing light.
					DataLayer skyLight = skyBytes == null ? null : new DataLayer(skyBytes);
					DataLayer blockLight = blockBytes == null ? null : new DataLayer(blockBytes);
					PipelineTrace.onVoxyFeed(cube);
					CompatHooks.onVoxyIngest(level, cube, section, skyLight, blockLight);
				}
			);
		}
		// Trace the join, and poll each client tick for the one-shot WORLD_ENTERED condition.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
			PipelineTrace.onClientJoin());
		ClientTickEvents.START_CLIENT_TICK.register(client -> {
			traceWorldEntered(client);
			// Runs on every tick even when the level is null, after the trace check and before
			// readiness, mirror retries and resync.
			ClientCubeCache.onClientLevel(client.level);
			ClientPlayerReadiness.tick();
			ClientCubeCache.retryPendingMirrors(client);
			ClientCubeResync.tick(client);
		});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			worldEnteredTraced = false;
			Mc3ClientProfiler.stopOnDisconnect();
			CubicClientState.clear();
			ClientPlayerReadiness.clear();
			ClientCubeCache.clear();
			ClientCubeResync.clear();
		});
	}
}
