/** Stand-in for Minecraft's LocalPlayer: its level, position and the chat lines it was shown. */
package net.minecraft.client.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public class LocalPlayer {
    private final ClientLevel level;
    private Vec3 position;
    private final List<Component> chat = new CopyOnWriteArrayList<>();

    public LocalPlayer(ClientLevel level, Vec3 position) {
        this.level = level;
        this.position = position;
    }

    public ClientLevel level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** Shows the message in chat; the chat is logged as Minecraft logs it. */
    public void sendSystemMessage(Component message) {
        chat.add(message);
        LoggerFactory.getLogger("Minecraft").info("[CHAT] {}", message.getString());
    }

    /** Host side: the chat lines shown so far. */
    public List<Component> chat() {
        return chat;
    }
}
