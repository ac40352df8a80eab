/** Stand-in for Fabric API's ClientPlayNetworking: keeps the handler of each payload type; the host delivers a
 * payload through its codec to the handler.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> HANDLERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** Keeps the handler; false when the type already has one. A type with no registered codec is refused. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.playS2C().codec(type) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.id() + "\" for S2C play");
        }
        return HANDLERS.putIfAbsent(type, handler) == null;
    }

    /**
     * Host side: encodes {@code payload} with its codec, decodes it and hands the copy to the type's handler;
     * false when no handler takes the type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean deliver(Minecraft client, T payload) {
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) HANDLERS.get(type);
        if (handler == null) return false;
        StreamCodec<? super FriendlyByteBuf, T> codec = PayloadTypeRegistry.playS2C().codec(type);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            codec.encode(buffer, payload);
            T received = codec.decode(buffer);
            if (buffer.isReadable()) throw new IllegalStateException(buffer.readableBytes() + " bytes left after " + type.id());
            // The context gives only the client; Fabric's context also gives the player and a
            // response sender.
            handler.receive(received, () -> client);
        } finally {
            buffer.release();
        }
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
