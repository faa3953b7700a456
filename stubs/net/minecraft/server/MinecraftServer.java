// Stand-in for the Minecraft server: its player list, and tasks run in order on its one server thread.
package net.minecraft.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_3324;

public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread serverThread = new Thread(task, "Server thread");
        serverThread.setDaemon(true);
        return serverThread;
    });

    public class_3324 method_3760() {
        return playerManager;
    }

    /**
     * Queues even on its own thread; Minecraft runs it.
     */
    public void execute(Runnable task) {
        thread.execute(task);
    }
}
