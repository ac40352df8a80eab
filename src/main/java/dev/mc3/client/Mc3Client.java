/*
 * Fabric client entry point; calls three client init hooks in order, the last being the heap-limit
 * warning.
 */
package dev.mc3.client;

import net.fabricmc.api.ClientModInitializer;

public class Mc3Client implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		Mc3ClientCubes.init();
		Mc3ClientProfiler.init();
		// Logs any heap shortfall now; below 8 GiB it also sends one chat message once a player
		// exists.
		Mc3ClientHeapWarning.init();
	}
}
