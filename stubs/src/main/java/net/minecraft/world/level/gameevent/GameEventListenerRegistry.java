/** Stand-in for Minecraft's GameEventListenerRegistry: the game-event listeners registered in a level. */
package net.minecraft.world.level.gameevent;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GameEventListenerRegistry {
    private final Set<GameEventListener> listeners = new LinkedHashSet<>();

    public void register(GameEventListener listener) {
        listeners.add(listener);
    }

    public void unregister(GameEventListener listener) {
        listeners.remove(listener);
    }

    /** The registered listeners. */
    public Set<GameEventListener> listeners() {
        return Collections.unmodifiableSet(listeners);
    }
}
