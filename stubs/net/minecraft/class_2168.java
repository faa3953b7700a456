// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): a player, or the server console
// (permission level 4), who types a command and reads its feedback and errors.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    public final List<String> said = new CopyOnWriteArrayList<>();
    private final MinecraftServer server;
    private final class_3222 player;

    public class_2168(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
    }

    /**
     * broadcastToOps is ignored; Minecraft would also relay such feedback to other operators.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        tell(feedback.get());
    }

    public void method_9213(class_2561 error) {
        tell(error);
    }

    private void tell(class_2561 text) {
        said.add(text.getString());
        if (player != null) {
            player.method_7353(text, false);
        } else {
            System.out.println("[Server] " + text.getString());
        }
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public boolean method_9259(int level) {
        return player == null ? level <= 4 : player.method_5687(level);
    }

    public Object method_9228() {
        return player;
    }
}
