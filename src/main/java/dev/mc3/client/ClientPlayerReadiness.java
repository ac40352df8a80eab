package dev.mc3.client;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;

import net.minecraft.client.Minecraft;
import net.minecraft.core.SectionPos;

/** Whether the cube the client player stands in has arrived since the join (or since the level turned cubic). */
public final class ClientPlayerReadiness {
	private static volatile boolean ready;

	private ClientPlayerReadiness() {
	}

	public static void onJoin() {
		ready = false;
	}

	/** While not ready, becomes ready once the player's cube is stored. */
	public static void tick() {
		Minecraft client = Minecraft.getInstance();
		if (ready || client == null || client.player == null || client.level == null) return;
		SectionPos section = SectionPos.of(client.player.position());
		CubePos cube = new CubePos(section.x(), section.y(), section.z());
		if (!ClientCubeCache.storedCubes().contains(cube)) return;
		ready = true;
		Mc3.LOGGER.info("MC³: the player's cube {} arrived; the client is ready", cube);
	}

	public static boolean isReady() {
		return ready;
	}

	public static void clear() {
		ready = false;
	}
}
