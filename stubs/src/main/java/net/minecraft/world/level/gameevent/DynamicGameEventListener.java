/** Stand-in for Minecraft's DynamicGameEventListener: a listener added to and removed from a level's registry. */
package net.minecraft.world.level.gameevent;

import net.minecraft.server.level.ServerLevel;

public class DynamicGameEventListener<T extends GameEventListener> {
    private final T listener;

    public DynamicGameEventListener(T listener) {
        this.listener = listener;
    }

    public void add(ServerLevel level) {
        level.gameEventListenerRegistry().register(listener);
    }

    public void remove(ServerLevel level) {
        level.gameEventListenerRegistry().unregister(listener);
    }
}
