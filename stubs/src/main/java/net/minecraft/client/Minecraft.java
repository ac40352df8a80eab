/** Stand-in for Minecraft's client: its level, player, options, gui and level renderer; the host creates it. */
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;

    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public final Options options;
    public final Gui gui = new Gui();
    public final LevelExtractor levelExtractor = new LevelExtractor();
    private final Thread thread = Thread.currentThread();

    /** The newest client is the instance. */
    public Minecraft(Options options) {
        this.options = options;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** This host runs no integrated server: a level is always a remote server's. */
    public @Nullable MinecraftServer getSingleplayerServer() {
        return null;
    }

    /** Whether the caller runs on the thread that created the client. */
    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** This host has no event loop: the task runs at once. */
    public void execute(Runnable task) {
        task.run();
    }
}
