// Stand-in for Minecraft's ServerBossBar (intermediary class_3213): a name, a percent, a colour and the players
// who see it; each change is printed as its players see it. Its players are a thread-safe set.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class class_3213 extends class_1259 {
    private final Set<class_3222> players = new CopyOnWriteArraySet<>();
    private volatile class_2561 name;
    private volatile float percent = 1.0f;
    private volatile class_1260 color;

    /**
     * The style argument is ignored; Minecraft keeps it.
     */
    public class_3213(class_2561 name, class_1260 color, class_1261 style) {
        this.name = name;
        this.color = color;
    }

    /**
     * Shows even unchanged values; Minecraft sends only changes.
     */
    public void method_5408(float percent) {
        this.percent = percent;
        players.forEach(this::show);
    }

    public void method_5413(class_2561 name) {
        this.name = name;
        players.forEach(this::show);
    }

    public void method_5416(class_1260 color) {
        this.color = color;
        players.forEach(this::show);
    }

    public void method_14088(class_3222 player) {
        if (players.add(player)) {
            show(player);
        }
    }

    public void method_14089(class_3222 player) {
        if (players.remove(player)) {
            player.show("boss bar gone: " + name.getString());
        }
    }

    public void method_14094() {
        players.forEach(this::method_14089);
    }

    public Collection<class_3222> method_14092() {
        return Collections.unmodifiableSet(players);
    }

    private void show(class_3222 player) {
        player.show("boss bar [" + color + " " + (int) (percent * 100) + "%]: " + name.getString());
    }
}
