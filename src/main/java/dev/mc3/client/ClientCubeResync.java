package dev.mc3.client;

import dev.mc3.api.cube.CubePos;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Forgets the stored cubes that left the player's cube view. */
public final class ClientCubeResync {
	private ClientCubeResync() {
	}

	public static void tick(Minecraft client) {
		ClientLevel level = client.level;
		if (level == null) return;
		for (CubePos cube : ClientCubeCache.storedCubes()) {
			if (!CubicClientState.isWithinCubeView(level, cube)) ClientCubeCache.forget(level, cube);
		}
	}

	/** Nothing is kept between ticks; the disconnect cleanup calls it with the others. */
	public static void clear() {
	}
}
