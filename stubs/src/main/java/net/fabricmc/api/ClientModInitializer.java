/** Stand-in for Fabric Loader's ClientModInitializer: the client entrypoint the loader runs. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
