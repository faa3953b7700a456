// Stand-in for Minecraft's client (intermediary class_310): its run directory (client/ under the server's folder),
// the network handler of the game it is in (null when in none), and tasks run in order on its one client thread.
package net.minecraft;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public final File field_1697 = new File("client");
    private volatile class_634 networkHandler;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread clientThread = new Thread(task, "Render thread");
        clientThread.setDaemon(true);
        return clientThread;
    });

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    /**
     * Always queues; Minecraft runs it at once when already on that thread.
     */
    public void execute(Runnable task) {
        thread.execute(task);
    }

    public void enterGame(class_3222 player) {
        networkHandler = new class_634(player);
    }

    public void leaveGame() {
        networkHandler.method_48296().close();
        networkHandler = null;
    }
}
