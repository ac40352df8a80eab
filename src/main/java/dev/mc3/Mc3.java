package dev.mc3;

import dev.mc3.server.DeliverySkyGauges;
import dev.mc3.server.LevelCubeRepository;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** MC³'s common entrypoint. */
public class Mc3 implements ModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("mc3");

	@Override
	public void onInitialize() {
		Mc3Config.load();
		ServerLifecycleEvents.SERVER_STARTING.register(server -> DeliverySkyGauges.onServerStarting());
		ServerWorldEvents.LOAD.register((server, level) -> LevelCubeRepository.onLevelLoad(level));
		ServerWorldEvents.UNLOAD.register((server, level) -> LevelCubeRepository.onLevelUnload(level));
		ServerTickEvents.END_WORLD_TICK.register(LevelCubeRepository::onEndLevelTick);
	}
}
