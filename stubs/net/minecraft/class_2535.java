// Stand-in for Minecraft's ClientConnection (intermediary class_2535): open until the client leaves the game.
package net.minecraft;

public class class_2535 {
    private volatile boolean open = true;

    public boolean method_10758() {
        return open;
    }

    public void close() {
        open = false;
    }
}
