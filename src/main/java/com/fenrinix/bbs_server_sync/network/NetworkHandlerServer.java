/*
 * Synchronises asset files between the server and its players. On join it pushes skin PNGs and
 * every file under config/bbs/assets to a client, and it accepts uploads back. An upload is a
 * handshake: the server sends a request on UPLOAD_REQUEST_CHANNEL, the client replies per file
 * with a path, SHA-256 hash and force flag, the server answers whether to send, and chunks then
 * arrive on CLIENT_UPLOAD_CHANNEL. Chunks are buffered per relative path on a worker pool, bar
 * updates and sends run on the server thread, and a finished file is written to disk and re-sent
 * to every other player. The per-path maps are static shared state cleared together by
 * cleanupUploadData, while acceptedUploaders is keyed by player name.
 */
package com.fenrinix.bbs_server_sync.network;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1259;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3213;
import net.minecraft.class_3222;

public class NetworkHandlerServer {

    public static final String MOD_ID = "bbs_server_sync";

    /**
     * All channels share the MOD_ID namespace; UPLOAD_REQUEST_CHANNEL carries traffic both ways:
     * the server's request, the client's per-file query and the server's yes/no reply.
     */
    public static final class_2960 SKIN_CHANNEL = new class_2960(MOD_ID, "skin");
    public static final class_2960 ASSET_CHANNEL = new class_2960(MOD_ID, "asset");
    public static final class_2960 UPLOAD_REQUEST_CHANNEL = new class_2960(MOD_ID, "upload_request");
    public static final class_2960 CLIENT_UPLOAD_CHANNEL = new class_2960(MOD_ID, "client_upload");
    public static final class_2960 KEEP_ALIVE_CHANNEL = new class_2960(MOD_ID, "keep_alive");

    /**
     * Chunk slots of uploads in progress, keyed by relative path; a list index is the chunk index
     * and null marks a chunk not yet received. The lists are mutated only inside
     * synchronized(list) blocks.
     */
    private static final Map<String, List<byte[]>> uploadBuffer = new ConcurrentHashMap<>();
    /**
     * This map and the two size maps are filled together in createUploadBossBar, so
     * updateUploadProgress can unbox both sizes whenever a bar exists for the path.
     */
    private static final Map<String, class_3213> uploadBossBars = new ConcurrentHashMap<>();
    private static final Map<String, Long> uploadTotalSizes = new ConcurrentHashMap<>();
    private static final Map<String, Long> uploadCurrentSizes = new ConcurrentHashMap<>();
    /**
     * Time of the last chunk or keep-alive per path, compared against UPLOAD_TIMEOUT_MS in
     * onPlayerConnect and isUploadTimedOut.
     */
    private static final Map<String, Long> uploadLastActivity = new ConcurrentHashMap<>();
    /**
     * Player names allowed to send chunks: added by requestClientAssets and removed on disconnect,
     * so a reconnecting player must be requested again.
     */
    private static final Set<String> acceptedUploaders = ConcurrentHashMap.newKeySet();

    /**
     * Daemon threads keep neither pool from holding the JVM open at shutdown; the cached pool
     * grows with the number of chunk tasks running at once.
     */
    private static final Executor UPLOAD_EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "BBS-ServerUpload");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * One thread runs both the periodic sweep and the delayed bar removals, so those tasks never
     * overlap each other.
     */
    private static final ScheduledExecutorService CLEANUP_EXECUTOR = Executors.newScheduledThreadPool(1, r -> {
        Thread thread = new Thread(r, "BBS-UploadCleanup");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long UPLOAD_TIMEOUT_MS = 24 * 60 * 60 * 1000L; // 24 saat
    private static final long KEEP_ALIVE_INTERVAL_MS = 30 * 1000; // 30 saniye
    /**
     * While true, cleanupTimedOutUploads returns at once, so upload state is dropped only on
     * completion, when a bar loses its last viewer, or by the expiry check in onPlayerConnect.
     */
    private static final boolean DISABLE_UPLOAD_TIMEOUT = true; // Timeout'u devre dışı bırak

    static {
        // Scheduled when the class loads: first run after 2 seconds, then every 2 seconds.
        CLEANUP_EXECUTOR.scheduleAtFixedRate(NetworkHandlerServer::cleanupTimedOutUploads,
                2,
                2,
                TimeUnit.SECONDS);
    }

    /**
     * Reads the whole file into memory and hex-encodes the digest at two lowercase digits per
     * byte, giving 64 characters for SHA-256. A missing algorithm is rethrown as IOException so
     * callers need only one catch.
     */
    private static String calculateFileHash(File file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] fileBytes = java.nio.file.Files.readAllBytes(file.toPath());
            byte[] hashBytes = md.digest(fileBytes);

            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 algorithm not available", e);
        }
    }

    /**
     * Returns true when the server copy is missing, its hash differs, or hashing fails. The
     * comparison is exact string equality, so the client must send lowercase hex.
     */
    private static boolean isFileUploadNeeded(String relativePath, String clientHash) {
        try {
            File serverFile = new File("config/bbs/assets/" + relativePath);

            if (!serverFile.exists()) {
                return true;
            }

            String serverHash = calculateFileHash(serverFile);
            return !serverHash.equals(clientHash);

        } catch (IOException e) {
            System.err.println("[BBS] Error calculating server file hash for " + relativePath + ": " + e.getMessage());
            return true;
        }
    }

    // Yolun varlık klasörünün dışına çıkıp çıkmadığını denetler
    private static boolean isInsideAssetsFolder(String relativePath) {
        try {
            // Example: with base /srv/config/bbs/assets, "../../x" normalizes to /srv/config/x and
            // fails startsWith. Path.startsWith compares whole name elements, so a sibling like
            // assets2 fails too, and an absolute relativePath resolves to itself and passes only
            // if it lies under base.
            Path base = new File("config/bbs/assets").toPath().toAbsolutePath().normalize();
            Path target = base.resolve(relativePath).normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            // Malformed path strings count as outside the folder.
            return false;
        }
    }

    /**
     * Revokes upload permission and detaches the player from every bar; a bar left with no viewers
     * drops that path's buffered chunks and sizes even if another player was uploading it.
     * Removing entries while iterating is permitted by ConcurrentHashMap's weakly consistent
     * iterator.
     */
    public static void onPlayerDisconnect(class_3222 player) {
        String playerName = player.method_5477().getString();
        System.out.println("[BBS] Player disconnected: " + playerName + ", cleaning up upload data");
        acceptedUploaders.remove(playerName);

        for (Map.Entry<String, class_3213> entry : uploadBossBars.entrySet()) {
            class_3213 bossBar = entry.getValue();

            if (bossBar.method_14092().contains(player)) {
                bossBar.method_14089(player);

                if (bossBar.method_14092().isEmpty()) {
                    String fileName = entry.getKey();
                    System.out.println("[BBS] No players left for upload: " + fileName + ", cleaning up");
                    cleanupUploadData(fileName);
                }
            }
        }
    }

    /**
     * Shows only bars whose path still has both a buffer and an activity time; one idle longer
     * than 24 hours is cleared here instead of shown.
     */
    public static void onPlayerConnect(class_3222 player) {
        String playerName = player.method_5477().getString();
        System.out.println("[BBS] Player connected: " + playerName + ", checking for ongoing uploads");

        for (Map.Entry<String, class_3213> entry : uploadBossBars.entrySet()) {
            class_3213 bossBar = entry.getValue();
            String fileName = entry.getKey();

            if (uploadBuffer.containsKey(fileName) && uploadLastActivity.containsKey(fileName)) {
                long lastActivity = uploadLastActivity.get(fileName);
                long currentTime = System.currentTimeMillis();

                if (currentTime - lastActivity > UPLOAD_TIMEOUT_MS) {
                    System.out.println("[BBS] Cleaning up expired upload: " + fileName);
                    cleanupUploadData(fileName);
                    continue;
                }

                bossBar.method_14088(player);
                System.out.println("[BBS] Showing ongoing upload progress to " + playerName + ": " + fileName);
            }
        }
    }

    /**
     * Sends the whole file in one packet: the name string, a byte count, then the raw bytes.
     */
    public static void sendSkinToPlayer(class_3222 player, File skinFile, String playerName) throws IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(skinFile.toPath());
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(playerName);
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
        ServerPlayNetworking.send(player, SKIN_CHANNEL, buf);
    }

    /**
     * Returns quietly if the folder is missing or listFiles yields null on an I/O error.
     */
    public static void sendAllSkinsOnJoin(class_3222 player) {
        File tmpFolder = new File("tmp_skins");
        if (!tmpFolder.exists()) {
            return;
        }

        File[] skinFiles = tmpFolder.listFiles((dir, name) -> name.endsWith(".png"));
        if (skinFiles == null) {
            return;
        }

        for (File skinFile : skinFiles) {
            // replace removes every ".png" occurrence, so "a.png.png" becomes "a".
            String playerName = skinFile.getName().replace(".png", "");
            try {
                sendSkinToPlayer(player, skinFile, playerName);
                // Copies each sent file into the skins folder through SkinManager; on failure the
                // player gets a translated error with the exception text and the loop moves on.
                SkinManager.saveSkin(playerName, skinFile);
            } catch (IOException e) {
                e.printStackTrace();
                player.method_7353(class_2561.method_43469("message.skin.error", e.getMessage()), false);
            }
        }
    }

    /**
     * Walks every regular file recursively, converting the relative path to forward slashes, so
     * "models\a.png" on a Windows server goes out as "models/a.png". A single failing file
     * messages the player and the walk continues; a failing walk is only logged.
     */
    public static void sendAssetsToPlayer(class_3222 player) {
        File assetsFolder = new File("config/bbs/assets");
        if (!assetsFolder.exists()) {
            return;
        }

        try {
            java.nio.file.Files.walk(assetsFolder.toPath())
                    .filter(java.nio.file.Files::isRegularFile)
                    .forEach(path -> {
                        File file = path.toFile();
                        try {
                            sendFileInChunks(player, assetsFolder.toPath().relativize(path).toString().replace(File.separatorChar, '/'), file);
                        } catch (IOException e) {
                            e.printStackTrace();
                            player.method_7353(class_2561.method_43469("message.asset.error", file.getName()), false);
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits at 16 KiB. Example: 40,000 bytes gives ceil(2.44) = 3 chunks of 16,384, 16,384 and
     * 7,232 bytes; an empty file gives 0 chunks, so nothing is sent. Each packet repeats the path
     * with index, total and length.
     */
    private static void sendFileInChunks(class_3222 player, String relativePath, File file) throws IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        int chunkSize = 16 * 1024;
        int totalChunks = (int) Math.ceil((double) bytes.length / chunkSize);

        for (int i = 0; i < totalChunks; i++) {
            int start = i * chunkSize;
            int end = Math.min(bytes.length, start + chunkSize);
            byte[] chunk = java.util.Arrays.copyOfRange(bytes, start, end);

            class_2540 buf = new class_2540(Unpooled.buffer());
            buf.method_10814(relativePath);
            buf.writeInt(i);
            buf.writeInt(totalChunks);
            buf.writeInt(chunk.length);
            buf.writeBytes(chunk);
            ServerPlayNetworking.send(player, ASSET_CHANNEL, buf);
        }
    }

    public static void requestClientAssets(class_3222 player) {
        requestClientAssets(player, false);
    }

    /**
     * Marks the player as accepted before sending, so chunks arriving after this request pass the
     * check in the CLIENT_UPLOAD_CHANNEL receiver. The packet holds the literal marker string and
     * the force flag, and the chat message differs by flag.
     */
    public static void requestClientAssets(class_3222 player, boolean forceUpload) {
        acceptedUploaders.add(player.method_5477().getString());
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814("REQUEST_ASSETS");
        buf.writeBoolean(forceUpload);

        ServerPlayNetworking.send(player, UPLOAD_REQUEST_CHANNEL, buf);

        if (forceUpload) {
            player.method_7353(class_2561.method_43471("message.upload.request.force"), false);
        } else {
            player.method_7353(class_2561.method_43471("message.upload.request"), false);
        }
    }

    /**
     * Replaces any earlier bar for the same path, starts it at 0 and resets the byte counter.
     */
    private static void createUploadBossBar(String fileName, long totalSize) {
        class_3213 bossBar = new class_3213(
                class_2561.method_43469("message.upload.progress", fileName),
                class_1259.class_1260.field_5784,
                class_1259.class_1261.field_5795
        );
        bossBar.method_5408(0.0f);

        uploadBossBars.put(fileName, bossBar);
        uploadTotalSizes.put(fileName, totalSize);
        uploadCurrentSizes.put(fileName, 0L);
    }

    /**
     * Adds the chunk length and clamps the fraction to 1, since totalSize is an estimate. Example:
     * totalChunks 3 gives 73,728 bytes; after 16,384 bytes progress is 0.222, shown as 22%. Bytes
     * arriving before the bar exists are not counted.
     */
    private static void updateUploadProgress(String fileName, int chunkSize) {
        class_3213 bossBar = uploadBossBars.get(fileName);
        if (bossBar != null) {
            long currentSize = uploadCurrentSizes.get(fileName) + chunkSize;
            long totalSize = uploadTotalSizes.get(fileName);
            uploadCurrentSizes.put(fileName, currentSize);

            float progress = Math.min(1.0f, (float) currentSize / totalSize);
            bossBar.method_5408(progress);

            int percentage = (int) (progress * 100);
            bossBar.method_5413(class_2561.method_43469("message.upload.progress.percent", fileName, percentage));
        }
    }

    /**
     * Marks the bar finished and full, then after 3 seconds, on the cleanup thread, calls
     * method_14094 on it and clears the path's state.
     */
    private static void completeUpload(String fileName) {
        class_3213 bossBar = uploadBossBars.get(fileName);
        if (bossBar != null) {
            bossBar.method_5416(class_1259.class_1260.field_5785);
            bossBar.method_5413(class_2561.method_43469("message.upload.completed.bossbar", fileName));
            bossBar.method_5408(1.0f);

            CLEANUP_EXECUTOR.schedule(() -> {
                bossBar.method_14094();
                cleanupUploadData(fileName);
            }, 3, TimeUnit.SECONDS);
        }
    }

    /**
     * Clears all five path maps but not acceptedUploaders; removing an absent key does nothing, so
     * repeated calls are harmless.
     */
    private static void cleanupUploadData(String fileName) {
        uploadBossBars.remove(fileName);
        uploadTotalSizes.remove(fileName);
        uploadCurrentSizes.remove(fileName);
        uploadLastActivity.remove(fileName);
        uploadBuffer.remove(fileName);
    }

    /**
     * Does nothing while DISABLE_UPLOAD_TIMEOUT is true.
     */
    private static void cleanupTimedOutUploads() {
        if (DISABLE_UPLOAD_TIMEOUT) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        // The filter has a side effect: isUploadTimedOut schedules bar removal for each expired
        // path before its keys are cleared here.
        uploadLastActivity.entrySet().stream()
                .filter(entry -> isUploadTimedOut(currentTime, entry))
                .map(Map.Entry::getKey)
                .forEach(NetworkHandlerServer::cleanupUploadData);
    }

    /**
     * Registers the three server receivers.
     */
    public static void registerServerReceiver() {
        ServerPlayNetworking.registerGlobalReceiver(UPLOAD_REQUEST_CHANNEL, (server, player, handler, buf, responseSender) -> {
            // Read order (path, hash, force flag) must match the order the client writes them.
            String relativePath = buf.method_19772();
            String clientHash = buf.method_19772();
            boolean forceUpload = buf.readBoolean();

            System.out.println("[BBS] Upload request received from " + player.method_5477().getString() + " for: " + relativePath + " (force: " + forceUpload + ")");

            // A rejected request gets no reply at all.
            if (!isInsideAssetsFolder(relativePath)) {
                System.err.println("[BBS] Rejected upload outside assets folder: " + relativePath);
                return;
            }

            // A forced upload skips hashing entirely, thanks to short-circuit evaluation.
            boolean uploadNeeded = forceUpload || isFileUploadNeeded(relativePath, clientHash);

            class_2540 response = new class_2540(Unpooled.buffer());
            response.method_10814(relativePath);
            response.writeBoolean(uploadNeeded);

            if (uploadNeeded) {
                System.out.println("[BBS] Upload approved for: " + relativePath);
            } else {
                System.out.println("[BBS] Upload skipped (file unchanged): " + relativePath);
            }

            ServerPlayNetworking.send(player, UPLOAD_REQUEST_CHANNEL, response);
        });

        // The payload is a path and a long that is read and discarded; the packet refreshes the
        // path's activity time and adds the sender to its bar if one exists.
        ServerPlayNetworking.registerGlobalReceiver(KEEP_ALIVE_CHANNEL, (server, player, handler, buf, responseSender) -> {
            String relativePath = buf.method_19772();
            buf.readLong();

            long currentTime = System.currentTimeMillis();
            uploadLastActivity.put(relativePath, currentTime);

            System.out.println("[BBS] Keep-alive received for: " + relativePath + " from " + player.method_5477().getString());

            class_3213 bossBar = uploadBossBars.get(relativePath);
            if (bossBar != null && !bossBar.method_14092().contains(player)) {
                bossBar.method_14088(player);
            }
        });

        // Header order is path, chunk index, total chunks, byte length, then the bytes.
        ServerPlayNetworking.registerGlobalReceiver(CLIENT_UPLOAD_CHANNEL, (server, player, handler, buf, responseSender) -> {
            String relativePath = buf.method_19772();
            int chunkIndex = buf.readInt();
            int totalChunks = buf.readInt();
            int length = buf.readInt();
            // only from a player whom an admin accepted, and only chunks that this packet holds, of a file that the
            // client could read whole (at most Integer.MAX_VALUE bytes in 24 KB chunks)
            if (!acceptedUploaders.contains(player.method_5477().getString())
                    || length > buf.readableBytes() || chunkIndex >= totalChunks || totalChunks > Integer.MAX_VALUE / (24 * 1024) + 1) {
                return;
            }
            byte[] data = new byte[length];
            buf.readBytes(data);

            // Yalnızca varlık klasörünün içindeki yollara yazılır
            if (!isInsideAssetsFolder(relativePath)) {
                System.err.println("[BBS] Rejected upload outside assets folder: " + relativePath);
                return;
            }

            // Chunk handling runs on UPLOAD_EXECUTOR, off the network thread; data is already
            // copied out of the packet buffer.
            CompletableFuture.runAsync(() -> {
                try {
                    uploadLastActivity.put(relativePath, System.currentTimeMillis());
                    // The list is created by the first chunk of any index, so chunks may arrive in
                    // any order.
                    uploadBuffer.computeIfAbsent(relativePath, k -> new ArrayList<>());
                    List<byte[]> chunks = uploadBuffer.get(relativePath);

                    if (chunkIndex == 0) {
                        // Estimated as totalChunks × 24 KiB, for example 3 × 24,576 = 73,728;
                        // updateUploadProgress clamps the overshoot.
                        long totalSize = totalChunks * (24L * 1024L);

                        // Bar creation runs on the server thread and shows the bar to every online
                        // player.
                        server.execute(() -> {
                            createUploadBossBar(relativePath, totalSize);
                            class_3213 bossBar = uploadBossBars.get(relativePath);

                            if (bossBar != null) {
                                for (class_3222 allPlayer : server.method_3760().method_14571()) {
                                    bossBar.method_14088(allPlayer);
                                }
                            }
                        });
                    }

                    synchronized (chunks) {
                        // Pads with nulls up to the index: chunk 4 into an empty list adds five
                        // nulls, then fills slot 4.
                        while (chunks.size() <= chunkIndex) {
                            chunks.add(null);
                        }
                        chunks.set(chunkIndex, data);
                    }

                    updateUploadProgress(relativePath, length);

                    boolean isComplete;
                    synchronized (chunks) {
                        // Complete only when no slot is null and the size equals totalChunks, for
                        // example slots 0, 1 and 2 filled when totalChunks is 3.
                        isComplete = chunks.stream().allMatch(Objects::nonNull) && chunks.size() == totalChunks;
                    }

                    if (isComplete) {
                        try {
                            File outFile = new File("config/bbs/assets/" + relativePath);
                            if (!outFile.getParentFile().exists()) {
                                outFile.getParentFile().mkdirs();
                            }

                            // Holding the lock while writing means no slot changes mid-write;
                            // chunks are written in index order.
                            synchronized (chunks) {
                                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                                    for (byte[] chunk : chunks) {
                                        fos.write(chunk);
                                    }
                                }
                            }

                            // Completion runs on the server thread; the uploader is messaged only
                            // if field_13987 is non-null and method_14239 returns false.
                            server.execute(() -> {
                                completeUpload(relativePath);

                                try {
                                    if (player.field_13987 != null && !player.method_14239()) {
                                        player.method_7353(class_2561.method_43469("message.upload.file_received", relativePath), false);
                                    }
                                } catch (Exception e) {
                                    System.err.println("[BBS] Error sending completion message: " + e.getMessage());
                                }
                            });

                            // The async step only queues work onto the server thread, where the
                            // saved file is re-read and sent to every other player in 16 KiB
                            // chunks.
                            CompletableFuture.runAsync(() -> {
                                server.execute(() -> {
                                    for (class_3222 otherPlayer : server.method_3760().method_14571()) {
                                        if (!otherPlayer.equals(player) &&
                                                otherPlayer.field_13987 != null &&
                                                !otherPlayer.method_14239()) {
                                            try {
                                                sendFileInChunks(otherPlayer, relativePath, outFile);
                                            } catch (IOException e) {
                                                System.err.println("[BBS] Error sending asset to player " + otherPlayer.method_5477().getString() + ": " + e.getMessage());
                                            }
                                        }
                                    }
                                });
                            }, UPLOAD_EXECUTOR);

                            System.out.println("[BBS] Upload completed successfully: " + relativePath);

                        } catch (IOException e) {
                            System.err.println("[BBS] Error saving uploaded file: " + e.getMessage());

                            server.execute(() -> {
                                try {
                                    if (player.field_13987 != null && !player.method_14239()) {
                                        player.method_7353(class_2561.method_43469("message.upload.error", e.getMessage()), false);
                                    }
                                } catch (Exception ex) {
                                    System.err.println("[BBS] Error sending error message: " + ex.getMessage());
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    System.err.println("[BBS] Unexpected error in chunk processing: " + e.getMessage());
                    e.printStackTrace();
                }
            }, UPLOAD_EXECUTOR);
        });
    }

    /**
     * When the entry is older than 24 hours, it marks the bar with the timeout text and schedules
     * its removal 5 seconds later, then returns true so the caller clears the data at once. The
     * delayed cleanupUploadData call repeats harmlessly.
     */
    private static boolean isUploadTimedOut(long currentTime, Map.Entry<String, Long> entry) {
        String fileName = entry.getKey();
        long lastActivity = entry.getValue();

        if (currentTime - lastActivity > UPLOAD_TIMEOUT_MS) {
            System.out.println("[BBS] Upload timeout for: " + fileName);

            class_3213 bossBar = uploadBossBars.get(fileName);
            if (bossBar != null) {
                bossBar.method_5416(class_1259.class_1260.field_5784);
                bossBar.method_5413(class_2561.method_43469("message.upload.timeout", fileName));

                CLEANUP_EXECUTOR.schedule(() -> {
                    bossBar.method_14094();
                    cleanupUploadData(fileName);
                }, 5, TimeUnit.SECONDS);
            }

            return true;
        }

        return false;
    }
}
