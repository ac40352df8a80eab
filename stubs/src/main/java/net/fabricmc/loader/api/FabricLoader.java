/** Stand-in for Fabric Loader's FabricLoader: the game directory and the loaded mods, set by the host. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Path gameDir = Path.of("");
    private final Set<String> loadedMods = ConcurrentHashMap.newKeySet();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike Fabric Loader, this stub never creates the folder.
     */
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return loadedMods.contains(id);
    }

    /** Host side: where the game runs. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Host side: marks a mod loaded or not. */
    public void setModLoaded(String id, boolean loaded) {
        if (loaded) loadedMods.add(id);
        else loadedMods.remove(id);
    }
}
