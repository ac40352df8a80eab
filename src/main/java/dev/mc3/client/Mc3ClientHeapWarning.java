package dev.mc3.client;

import dev.mc3.Mc3;
import dev.mc3.Mc3HeapGuidance;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.network.chat.Component;

/**
 * Announces an under-provisioned JVM heap. The decision lives in {@link Mc3HeapGuidance};
 * this class only delivers it: a log line at load time, and, below the workable floor, a
 * single chat message once a player is present.
 */
public final class Mc3ClientHeapWarning {
	private static boolean announced;

	private Mc3ClientHeapWarning() {
	}

	public static void init() {
		long maxMemory = Runtime.getRuntime().maxMemory();
		String warning = Mc3HeapGuidance.warningFor(maxMemory);
		if (warning == null) return;
		Mc3.LOGGER.warn(warning);
		if (!Mc3HeapGuidance.isBelowWorkable(maxMemory)) {
			// 8 GiB ≤ heap < 12 GiB: the log line is enough.
			return;
		}
		// Below the workable floor, also tell the player once a world is up.
		ClientTickEvents.START_CLIENT_TICK.register(client -> {
			if (announced || client.player == null) return;
			announced = true;
			client.player.sendSystemMessage(Component.literal(warning));
		});
	}
}
