/** Stand-in for Fabric Loader's ModInitializer: the common entrypoint the loader runs. */
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
