// Stand-in for Fabric API's ClientPlayNetworking, joined in memory to ServerPlayNetworking: a packet that the client
// sends reaches the server's receiver as the player it plays.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, Object responseSender);
    }

    public static void registerGlobalReceiver(class_2960 channel, PlayChannelHandler receiver) {
        RECEIVERS.put(channel, receiver);
    }

    public static void send(class_2960 channel, class_2540 buf) {
        class_634 handler = class_310.method_1551().method_1562();
        if (handler == null) {
            throw new IllegalStateException("Cannot send packets when not in game");
        }
        ServerPlayNetworking.receive(handler.player, channel, buf);
    }

    // a packet that the server sent to the player whom the client plays
    public static void receive(class_2960 channel, class_2540 buf) {
        PlayChannelHandler receiver = RECEIVERS.get(channel);
        class_310 client = class_310.method_1551();
        if (receiver != null) {
            // Runs the handler on the sending thread; Fabric API uses the network thread.
            receiver.receive(client, client.method_1562(), buf, null);
        }
    }
}
