// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): a name, a permission level, a network
// handler and a connected state; keeps and prints what the player reads and the packets sent to a player whom
// this machine's client does not play.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public class class_3222 {
    public final MinecraftServer server;
    public final class_3244 field_13987 = new class_3244(this);
    public final List<String> seen = new CopyOnWriteArrayList<>();
    public final List<String> packets = new CopyOnWriteArrayList<>();
    private final String name;
    private final int permissionLevel;
    private volatile boolean disconnected;

    public class_3222(MinecraftServer server, String name, int permissionLevel) {
        this.server = server;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public class_2561 method_5477() {
        return class_2561.literal(name);
    }

    /**
     * Overlay is ignored; in Minecraft true shows it above the hotbar, not in chat.
     */
    public void method_7353(class_2561 message, boolean overlay) {
        show(message.getString());
    }

    public boolean method_5687(int level) {
        return permissionLevel >= level;
    }

    public boolean method_14239() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    // what the player reads: chat lines and boss bars
    public void show(String line) {
        seen.add(line);
        System.out.println("[" + name + "] " + line);
    }

    public void keep(class_2960 channel, class_2540 buf) {
        packets.add(channel + " " + buf.readableBytes());
        System.out.println("[packet to " + name + "] " + channel + ", " + buf.readableBytes() + " bytes");
    }
}
