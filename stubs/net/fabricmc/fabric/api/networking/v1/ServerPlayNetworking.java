// Stand-in for Fabric API's ServerPlayNetworking, joined in memory to ClientPlayNetworking: a packet to the player
// whom this machine's client plays reaches the client's receiver; one to any other player is kept on that player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_634;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();
    // when a packet last moved, either way
    public static volatile long lastPacket;

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, Object responseSender);
    }

    public static void registerGlobalReceiver(class_2960 channel, PlayChannelHandler receiver) {
        RECEIVERS.put(channel, receiver);
    }

    public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
        lastPacket = System.currentTimeMillis();
        if (player.method_14239()) {
            return;
        }
        class_634 handler = class_310.method_1551().method_1562();
        if (handler != null && handler.player == player) {
            ClientPlayNetworking.receive(channel, buf);
        } else {
            player.keep(channel, buf);
        }
    }

    // a packet that the client sent, arriving as its player
    public static void receive(class_3222 player, class_2960 channel, class_2540 buf) {
        lastPacket = System.currentTimeMillis();
        PlayChannelHandler receiver = RECEIVERS.get(channel);
        if (receiver != null) {
            // Receivers run on the caller's thread with a null response sender; Fabric API uses
            // the network thread.
            receiver.receive(player.server, player, player.field_13987, buf, null);
        }
    }
}
