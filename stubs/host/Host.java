// Stand-in for the host: plays Fabric Loader, the console of a Minecraft 1.20.1 server and the one client of this
// machine, so that the mod loads and runs without the game. The server's folder is the directory it starts in.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class Host {
    public static final MinecraftServer server = new MinecraftServer();
    public static final class_2168 console = new class_2168(server, null);
    private static final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public static void main(String[] args) throws Exception {
        load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            type(line);
        }
        CompletableFuture.runAsync(() -> { }, server::execute).join();
        long stop = System.currentTimeMillis();
        while (System.currentTimeMillis() - Math.max(stop, ServerPlayNetworking.lastPacket) < 2000) {
            Thread.sleep(100);
        }
        System.exit(0);
    }

    // as Fabric Loader does on a client that hosts its own server
    public static void load() throws Exception {
        System.setProperty("org.apache.logging.log4j.level", "INFO");
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(Host.class.getClassLoader().getResources("fabric.mod.json"))) {
            mods.add(readJson(url.openStream()));
        }
        for (JsonObject mod : mods) {
            InputStream lang = Host.class.getResourceAsStream("/assets/" + mod.get("id").getAsString() + "/lang/en_us.json");
            if (lang != null) {
                readJson(lang).entrySet().forEach(line -> class_2561.translations.put(line.getKey(), line.getValue().getAsString()));
            }
        }
        for (Object entrypoint : entrypoints(mods, "main")) {
            ((ModInitializer) entrypoint).onInitialize();
        }
        for (Object entrypoint : entrypoints(mods, "client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        // Runs once at load with null registry access and environment, where Fabric API passes
        // both when the server sets up its commands.
        CommandRegistrationCallback.EVENT.invoke(callback -> callback.register(dispatcher, null, null));
    }

    private static JsonObject readJson(InputStream in) throws Exception {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static List<Object> entrypoints(List<JsonObject> mods, String kind) throws Exception {
        List<Object> entrypoints = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonArray names = mod.getAsJsonObject("entrypoints").getAsJsonArray(kind);
            for (JsonElement name : names == null ? new JsonArray() : names) {
                entrypoints.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            }
        }
        return entrypoints;
    }

    // one typed line: join NAME [op], leave NAME, NAME /command, or /command from the console; run on the server thread
    public static void type(String line) {
        String[] words = line.trim().split("\\s+", 3);
        server.execute(() -> {
            if (words[0].startsWith("/")) {
                command(console, line);
            } else if (words.length > 1 && words[0].equals("join")) {
                join(words[1], words.length > 2 && words[2].equals("op"));
            } else if (words.length > 1 && words[0].equals("leave")) {
                leave(player(words[1]));
            } else if (words.length > 1) {
                class_3222 player = player(words[0]);
                if (player != null) {
                    command(new class_2168(server, player), line.trim().substring(words[0].length()));
                }
            }
        });
    }

    private static class_3222 player(String name) {
        class_3222 player = server.method_3760().method_14566(name);
        if (player == null) {
            System.out.println("No player named " + name);
        }
        return player;
    }

    private static void command(class_2168 source, String command) {
        try {
            dispatcher.execute(command.trim().substring(1), source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.literal(e.getMessage()));
        }
    }

    private static void join(String name, boolean op) {
        class_3222 player = new class_3222(server, name, op ? 4 : 0);
        server.method_3760().method_14571().add(player);
        if (class_310.method_1551().method_1562() == null) {
            class_310.method_1551().enterGame(player);
        }
        System.out.println(name + " joined the game");
        // The sender is null here, while Fabric API hands listeners a PacketSender for the joining
        // player.
        ServerPlayConnectionEvents.JOIN.invoke(listener -> listener.onPlayReady(player.field_13987, null, server));
    }

    private static void leave(class_3222 player) {
        if (player == null) {
            return;
        }
        player.disconnect();
        if (class_310.method_1551().method_1562() != null && class_310.method_1551().method_1562().player == player) {
            class_310.method_1551().leaveGame();
        }
        ServerPlayConnectionEvents.DISCONNECT.invoke(listener -> listener.onPlayDisconnect(player.field_13987, server));
        server.method_3760().method_14571().remove(player);
        System.out.println(player.method_5477().getString() + " left the game");
    }
}
