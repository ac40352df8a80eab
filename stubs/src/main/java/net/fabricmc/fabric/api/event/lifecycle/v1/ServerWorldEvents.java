/** Stand-in for Fabric API's ServerWorldEvents: a server level loads or unloads. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerWorldEvents {
    public static final Event<Load> LOAD =
            new Event<>(listeners -> (server, level) -> listeners.forEach(listener -> listener.onWorldLoad(server, level)));
    public static final Event<Unload> UNLOAD =
            new Event<>(listeners -> (server, level) -> listeners.forEach(listener -> listener.onWorldUnload(server, level)));

    private ServerWorldEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onWorldLoad(MinecraftServer server, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onWorldUnload(MinecraftServer server, ServerLevel level);
    }
}
