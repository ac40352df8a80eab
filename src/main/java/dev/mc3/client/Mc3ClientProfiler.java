package dev.mc3.client;

import dev.mc3.Mc3;
import dev.mc3.lighting.LightMapCopyTelemetry;
import dev.mc3.profile.Mc3Profiling;

/** The client's profiling session: starts with the client, is logged and reset when it disconnects. */
public final class Mc3ClientProfiler {
	private Mc3ClientProfiler() {
	}

	public static void init() {
		Mc3Profiling.reset();
	}

	public static void stopOnDisconnect() {
		String summary = Mc3Profiling.summary();
		if (!summary.isEmpty()) Mc3.LOGGER.info("MC³ client profile: {}", summary);
		if (LightMapCopyTelemetry.enabled()) Mc3.LOGGER.info("MC³ light-map copies: {}", LightMapCopyTelemetry.status());
		Mc3Profiling.reset();
	}
}
