/*
 * Drives the mod end to end through Host: each test writes seeded random bytes into the server's
 * assets folder or the client's, types join, leave and command lines, then polls until the
 * expected bytes appear on the other side or the expected messages reach a player or the console.
 * Host.server, its players and the disk are shared across tests, so emptyFolders and
 * everyoneLeaves reset them around each test. Expected messages are built by lang from the
 * translation table Host loads, so checks follow the lang file rather than fixed text.
 */
package com.fenrinix.bbs_server_sync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrinix.bbs_server_sync.network.NetworkHandlerServer;

import host.Host;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Loads the mod as the start does, in the server folder target/server with the client's run directory under it,
// and types lines as a user would.
class BBSServerSyncTest {
    /**
     * Relative to the working directory, which Host treats as the server folder; CLIENT_ASSETS is
     * the same tree under the client's run directory.
     */
    private static final String ASSETS = "config/bbs/assets/";
    private static final String CLIENT_ASSETS = "client/config/bbs/assets/";

    @BeforeAll
    static void load() throws Exception {
        // Host keeps its server, dispatcher and events in static fields, so loading happens once
        // for all tests.
        Host.load();
    }

    @BeforeEach
    void emptyFolders() throws IOException {
        // tmp_skins is where a test puts a skin before its player joins, and client is the
        // client's run directory, so each test starts without the last one's files.
        for (String folder : new String[] {"config", "tmp_skins", "client"}) {
            if (new File(folder).exists()) {
                try (Stream<Path> files = Files.walk(Path.of(folder))) {
                    // Reverse order puts every path after its children, so files and subfolders go
                    // before the folder holding them; File.delete does nothing on a folder that is
                    // not yet empty.
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
    }

    @AfterEach
    void everyoneLeaves() {
        // Players live on the static Host.server, so anyone still online would carry into the next
        // test; leave also lets the local client leave, so the next test's first joiner becomes
        // the client.
        for (class_3222 player : Host.server.method_3760().method_14571()) {
            type("leave " + player.method_5477().getString());
        }
    }

    @Test
    void joiningPlayerReceivesAssetsAndSkins() throws Exception {
        byte[] model = write(ASSETS + "models/robot.bbs", 40000);
        byte[] texture = write(ASSETS + "textures/robot.png", 100);
        byte[] skin = write("tmp_skins/Alice.png", 3000);

        type("join Alice");

        awaitFile(CLIENT_ASSETS + "models/robot.bbs", model);
        awaitFile(CLIENT_ASSETS + "textures/robot.png", texture);
        awaitFile(CLIENT_ASSETS + "models/playerskins/Alice.png", skin);
        // The server keeps its own copy of the skin under models/playerskins as well as sending
        // it.
        assertArrayEquals(skin, read(ASSETS + "models/playerskins/Alice.png"));
    }

    @Test
    void reloadSendsAssetsToEveryOnlinePlayer() throws Exception {
        write(ASSETS + "models/old.bbs", 100);
        class_3222 ben = join("Amy", "Ben");
        // Amy joined first and took the local client, so Ben's asset packets are kept on him and
        // can be summed here.
        int before = assetBytes(ben);
        byte[] added = write(ASSETS + "models/added.bbs", 20000);

        type("/bbs model reload");

        awaitFile(CLIENT_ASSETS + "models/added.bbs", added);
        // 20100 is added.bbs's 20000 bytes plus old.bbs's 100, so the reload must send Ben at
        // least every asset, not only the new one.
        await(() -> assetBytes(ben) - before >= 20100);

        // With the folders emptied the reload finds nothing, and since this line names no player,
        // the message goes to the console.
        emptyFolders();
        type("/bbs model reload");
        await(() -> Host.console.said.contains(lang("command.model.reload.no_assets")));
    }

    @Test
    void uploadRequestReachesTheOps() {
        // join returns only the last player named; Fay joins first and is the local client.
        class_3222 cid = join("Fay", "Cid");
        class_3222 deb = join("Deb op");

        // Cid asks, Fay forces, the console is refused as no player, and Cid asks again inside his
        // cooldown.
        type("Cid /bbs model upload", "Fay /bbs model upload --force", "/bbs model upload", "Cid /bbs model upload");

        assertTrue(cid.seen.contains(lang("command.model.upload.sent")));
        assertTrue(deb.seen.contains(lang("command.model.upload.request", "Cid")));
        assertTrue(deb.seen.contains(lang("command.model.upload.accept_instruction", "Cid")));
        // The request notice goes to ops only, not back to the player who asked.
        assertFalse(cid.seen.contains(lang("command.model.upload.request", "Cid")));
        assertTrue(deb.seen.contains(lang("command.model.upload.request.force", "Fay")));
        assertTrue(Host.console.said.contains(lang("command.model.upload.player_only")));
        // The second request follows the first at once, so the remaining cooldown may show as 29
        // or 30 depending on timing and rounding.
        assertTrue(cid.seen.contains(lang("command.model.upload.cooldown", 29))
                || cid.seen.contains(lang("command.model.upload.cooldown", 30)));
    }

    @Test
    void acceptUploadsNewAndChangedFiles() throws Exception {
        byte[] same = write(ASSETS + "models/same.bbs", 100);
        write(ASSETS + "models/changed.bbs", 200);
        class_3222 gus = join("Gus");
        // Gus is the local client, so both server files arrive in the client folder before it is
        // edited.
        awaitFile(CLIENT_ASSETS + "models/same.bbs", read(ASSETS + "models/same.bbs"));
        awaitFile(CLIENT_ASSETS + "models/changed.bbs", read(ASSETS + "models/changed.bbs"));
        // changed.bbs now differs from the server's copy and new.bbs exists only on the client,
        // while same.bbs stays equal.
        byte[] changed = write(CLIENT_ASSETS + "models/changed.bbs", 300);
        byte[] added = write(CLIENT_ASSETS + "models/new.bbs", 30000);
        class_3222 hal = join("Hal op");
        class_3222 ivy = join("Ivy");
        int before = assetBytes(ivy);
        // Ivy is not the local client, so her chunk is fed to the server directly; she has no
        // accepted upload, and the final check shows same.bbs kept its bytes.
        ServerPlayNetworking.receive(ivy, NetworkHandlerServer.CLIENT_UPLOAD_CHANNEL, chunk("models/same.bbs"));

        // Ivy lacks op and cannot accept, Nobody never asked, Jon asks and then leaves so his
        // request finds him offline, and only Gus's request is accepted.
        type("Ivy /bbs accept Gus", "Hal /bbs accept Nobody", "join Jon", "Jon /bbs model upload", "leave Jon",
                "Hal /bbs accept Jon", "Gus /bbs model upload", "Hal /bbs accept Gus");

        assertTrue(ivy.seen.contains(lang("command.model.accept.no_permission")));
        assertTrue(hal.seen.contains(lang("command.model.accept.no_request", "Nobody")));
        assertTrue(hal.seen.contains(lang("command.model.accept.player_offline", "Jon")));
        awaitFile(ASSETS + "models/new.bbs", added);
        awaitFile(ASSETS + "models/changed.bbs", changed);
        await(() -> gus.seen.contains(lang("message.upload.file_received", "models/new.bbs"))
                && gus.seen.contains(lang("message.upload.file_received", "models/changed.bbs")));
        // Only new or changed files are sent, so the unchanged same.bbs gets no received message.
        assertFalse(gus.seen.contains(lang("message.upload.file_received", "models/same.bbs")));
        // 30300 is new.bbs's 30000 plus changed.bbs's 300: accepted files are passed on to the
        // other players online, such as Ivy.
        await(() -> assetBytes(ivy) - before >= 30300);
        assertArrayEquals(same, read(ASSETS + "models/same.bbs"));

        type("leave Gus");
        // Gus left the client, so Kay takes it over with the same client folder; --force sends
        // same.bbs even though it matches the server.
        class_3222 kay = join("Kay");
        type("Kay /bbs model upload --force", "Hal /bbs accept Kay");
        await(() -> kay.seen.contains(lang("message.upload.file_received", "models/same.bbs")));
    }

    @Test
    void uploadShowsProgressBossBar() throws Exception {
        // At 2000000 bytes the upload runs long enough for its progress to be seen.
        write(CLIENT_ASSETS + "models/big.bbs", 2000000);
        class_3222 lea = join("Lea");
        class_3222 max = join("Max op");
        class_3222 ned = join("Ned");

        type("Lea /bbs model upload", "Max /bbs accept Lea");
        await(() -> ned.seen.stream().anyMatch(line -> line.contains(lang("message.upload.progress", "models/big.bbs"))));
        // Oli joins mid-upload and Ned leaves, so the finished bar must reach late joiners and
        // skip players who left.
        class_3222 oli = join("Oli");
        type("leave Ned");

        String completed = "boss bar [green 100%]: " + lang("message.upload.completed.bossbar", "models/big.bbs");
        await(() -> lea.seen.contains(completed));
        assertTrue(max.seen.contains(completed) && oli.seen.contains(completed));
        assertFalse(ned.seen.contains(completed));
        assertFalse(lea.seen.stream().anyMatch(line -> line.startsWith("boss bar [red 100%]")));
    }

    @Test
    void pathsOutsideTheAssetsFolderAreNotWritten() throws Exception {
        Files.createDirectories(Path.of(ASSETS));
        Files.createDirectories(Path.of(CLIENT_ASSETS));
        class_3222 pat = join("Pat");
        class_3222 rex = join("Rex op");
        class_2540 request = new class_2540(Unpooled.buffer());
        request.method_10814("../escape.txt");
        request.method_10814("");
        request.writeBoolean(false);

        // Rex is op, yet a request whose path climbs out of the assets folder gets no packet back.
        ServerPlayNetworking.receive(rex, NetworkHandlerServer.UPLOAD_REQUEST_CHANNEL, request);
        assertTrue(rex.packets.isEmpty());
        type("Pat /bbs model upload", "Rex /bbs accept Pat");
        // Pat joined first and is the local client, so these arrive as Pat, whose upload Rex
        // accepted; the two sends to Pat test the client's writer the same way.
        ClientPlayNetworking.send(NetworkHandlerServer.CLIENT_UPLOAD_CHANNEL, chunk("../escape.txt"));
        ClientPlayNetworking.send(NetworkHandlerServer.CLIENT_UPLOAD_CHANNEL, chunk("inside.txt"));
        ServerPlayNetworking.send(pat, NetworkHandlerServer.ASSET_CHANNEL, chunk("../escape.txt"));
        ServerPlayNetworking.send(pat, NetworkHandlerServer.ASSET_CHANNEL, chunk("inside.txt"));

        awaitFile(ASSETS + "inside.txt", "bytes".getBytes());
        awaitFile(CLIENT_ASSETS + "inside.txt", "bytes".getBytes());
        // ../escape.txt under config/bbs/assets/ would land at config/bbs/escape.txt, so its
        // absence shows the path was refused.
        assertFalse(new File("config/bbs/escape.txt").exists());
        assertFalse(new File("client/config/bbs/escape.txt").exists());
    }

    // one whole file in one chunk, as both sides send them
    private static class_2540 chunk(String path) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(path);
        // 0 and 1 mark the only chunk, and 5 is the length of the five bytes that follow.
        buf.writeInt(0);
        buf.writeInt(1);
        buf.writeInt(5);
        buf.writeBytes("bytes".getBytes());
        return buf;
    }

    // each line typed in turn, then waits until the server thread has run them
    private static void type(String... lines) {
        for (String line : lines) {
            Host.type(line);
        }
        // Joins an empty task queued after the lines, which completes once the server thread
        // reaches it.
        CompletableFuture.runAsync(() -> { }, Host.server::execute).join();
    }

    private static class_3222 join(String... players) {
        for (String player : players) {
            type("join " + player);
        }
        // Looks up the first word of the last name, so "Deb op" finds Deb.
        return Host.server.method_3760().method_14566(players[players.length - 1].split(" ")[0]);
    }

    private static String lang(String key, Object... args) {
        // Uses the translation table Host filled from the lang files, so the text matches what the
        // mod sends.
        return class_2561.method_43469(key, args).getString();
    }

    private static int assetBytes(class_3222 player) {
        // Sums the second word of each asset packet line as that packet's byte count.
        return player.packets.stream().filter(packet -> packet.startsWith("bbs_server_sync:asset "))
                .mapToInt(packet -> Integer.parseInt(packet.split(" ")[1])).sum();
    }

    private static byte[] write(String path, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size makes bytes repeatable, and equal sizes give equal bytes, so tests
        // use distinct sizes where contents must differ.
        new Random(size).nextBytes(bytes);
        Files.createDirectories(Path.of(path).getParent());
        Files.write(Path.of(path), bytes);
        return bytes;
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Path.of(path));
        } catch (IOException e) {
            // A missing file gives null, which never equals expected bytes, so awaitFile keeps
            // polling while a file is still on its way.
            return null;
        }
    }

    private static void awaitFile(String path, byte[] expected) throws InterruptedException {
        await(() -> Arrays.equals(expected, read(path)));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, then fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
