// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): the client's side of the game it is
// in, joined in memory to the server player it plays.
package net.minecraft;

public class class_634 {
    public final class_3222 player;
    private final class_2535 connection = new class_2535();

    public class_634(class_3222 player) {
        this.player = player;
    }

    public class_2535 method_48296() {
        return connection;
    }
}
