/*
 * Client side of the sync protocol, carried on five named channels. Skin packets become temp files
 * that are passed to ClientSkinManager. Asset packets arrive as indexed chunks, are buffered per
 * path, and are written under config/bbs/assets once every chunk is present. A REQUEST_ASSETS
 * message makes the client walk its own assets folder and send a path-plus-SHA-256 request for
 * each file. A later reply naming a path with true makes the client stream that file back in 24
 * KiB chunks on a daemon thread, sending keep-alive packets along the way.
 */
package com.fenrinix.bbs_server_sync.network;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class NetworkHandlerClient {
    public static final String MOD_ID = "bbs_server_sync";

    /**
     * Every packet this class reads or writes travels on one of these ids, each namespaced by
     * MOD_ID.
     */
    public static final class_2960 SKIN_CHANNEL = new class_2960(MOD_ID, "skin");
    public static final class_2960 ASSET_CHANNEL = new class_2960(MOD_ID, "asset");
    public static final class_2960 UPLOAD_REQUEST_CHANNEL = new class_2960(MOD_ID, "upload_request");
    public static final class_2960 CLIENT_UPLOAD_CHANNEL = new class_2960(MOD_ID, "client_upload");
    public static final class_2960 KEEP_ALIVE_CHANNEL = new class_2960(MOD_ID, "keep_alive");

    /**
     * Uploads and asset scans run on these daemon threads, so file reads, hashing, sleeps and
     * retries stay off the client thread.
     */
    private static final Executor UPLOAD_EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "BBS-ClientUpload");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Chunks received so far for each relative path, indexed by chunk number, with null marking
     * gaps. It is touched only inside client.execute tasks.
     */
    private static final Map<String, List<byte[]>> fileBuffer = new HashMap<>();

    /**
     * Reads the whole file into memory and returns its SHA-256 as 64 lowercase hex characters, two
     * per byte via %02x. A missing algorithm is rethrown as IOException, so callers deal with a
     * single exception type.
     */
    private static String calculateFileHash(File file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] fileBytes = Files.readAllBytes(file.toPath());
            byte[] hashBytes = md.digest(fileBytes);

            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 algorithm not available", e);
        }
    }

    /**
     * Last hash seen for each relative path, read and updated by isFileUploadNeeded.
     */
    private static final Map<String, String> fileHashCache = new HashMap<>();

    /**
     * Returns true and stores the new hash when it differs from the cached one or none is cached.
     * Returns false when the hash is unchanged. A hashing error counts as needing an upload. So
     * two calls on an unchanged file return true, then false.
     */
    private static boolean isFileUploadNeeded(String relativePath, File file) {
        try {
            String fileHash = calculateFileHash(file);
            String cachedHash = fileHashCache.get(relativePath);

            if (fileHash.equals(cachedHash)) {
                return false;
            }

            fileHashCache.put(relativePath, fileHash);
            return true;
        } catch (IOException e) {
            System.err.println("[BBS] Error calculating hash for " + relativePath + ": " + e.getMessage());
            return true;
        }
    }

    // Rejects server-supplied paths that would escape the assets directory
    private static boolean isInsideAssetsDir(File assetsDir, File file) {
        // Both paths are made absolute and normalized before comparing, so "models/../../x"
        // resolves outside the base and fails. Path.startsWith compares whole name elements, so an
        // "assets2" folder does not match "assets".
        return file.toPath().toAbsolutePath().normalize()
                .startsWith(assetsDir.toPath().toAbsolutePath().normalize());
    }

    public static void registerClientReceiver() {
        // Skin packet layout: a name string, an int length, then that many bytes. The bytes are
        // copied out on the network thread, and the file work is queued to the client thread.
        ClientPlayNetworking.registerGlobalReceiver(SKIN_CHANNEL, (client, handler, buf, responseSender) -> {
            String playerName = buf.method_19772();
            int length = buf.readInt();
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);

            client.execute(() -> {
                try {
                    File tempSkinFile = File.createTempFile("skin_" + playerName, ".png");
                    try (FileOutputStream fos = new FileOutputStream(tempSkinFile)) {
                        fos.write(bytes);
                    }
                    ClientSkinManager.saveSkin(playerName, tempSkinFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        });

        // Asset packet layout: a path string, the chunk index, the total chunk count, the data
        // length, then the data bytes.
        ClientPlayNetworking.registerGlobalReceiver(ASSET_CHANNEL, (client, handler, buf, responseSender) -> {
            String relativePath = buf.method_19772();
            int chunkIndex = buf.readInt();
            int totalChunks = buf.readInt();
            int length = buf.readInt();
            byte[] data = new byte[length];
            buf.readBytes(data);

            client.execute(() -> {
                fileBuffer.computeIfAbsent(relativePath, k -> new ArrayList<>());

                List<byte[]> chunks = fileBuffer.get(relativePath);

                // Pads the list with nulls up to chunkIndex so chunks can arrive in any order. For
                // example, receiving index 2 first gives [null, null, data].
                while (chunks.size() <= chunkIndex) {
                    chunks.add(null);
                }
                chunks.set(chunkIndex, data);
                // A file is complete when no slot is null and the list holds exactly totalChunks
                // entries. With a total of 3, [a, b, c] is written, while [a, null, c] keeps
                // waiting.
                if (chunks.stream().allMatch(Objects::nonNull) && chunks.size() == totalChunks) {
                    try {
                        File outFile = new File(class_310.method_1551().field_1697, "config/bbs/assets/" + relativePath);
                        // A path that resolves outside the assets folder has its buffered chunks
                        // dropped, and nothing is written.
                        if (!isInsideAssetsDir(new File(class_310.method_1551().field_1697, "config/bbs/assets"), outFile)) {
                            fileBuffer.remove(relativePath);
                            return;
                        }
                        if (!outFile.getParentFile().exists()) {
                            outFile.getParentFile().mkdirs();
                        }
                        // Chunks are written in index order and overwrite any existing file. The
                        // buffer entry is removed only after a successful write, so on an
                        // IOException the chunks stay buffered.
                        try (FileOutputStream fos = new FileOutputStream(outFile)) {
                            for (byte[] chunk : chunks) {
                                fos.write(chunk);
                            }
                        }
                        fileBuffer.remove(relativePath);

                        System.out.println(String.format("[BBS] %s", class_2561.method_43469("message.asset.downloaded", relativePath).getString()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        });

        // This channel carries two kinds of message. The literal REQUEST_ASSETS starts a full
        // scan. Any other string is a relative path, followed by the server's yes or no for an
        // earlier upload request.
        ClientPlayNetworking.registerGlobalReceiver(UPLOAD_REQUEST_CHANNEL, (client, handler, buf, responseSender) -> {
            String request = buf.method_19772();

            if ("REQUEST_ASSETS".equals(request)) {
                // The force flag is optional. If nothing follows the string, the short-circuit
                // makes this a normal, unforced request.
                boolean forceUpload = buf.readableBytes() > 0 && buf.readBoolean();

                client.execute(() -> {
                    // The scan is queued through the client thread but runs on UPLOAD_EXECUTOR, so
                    // hashing every file does not block the game.
                    CompletableFuture.runAsync(() -> uploadClientAssets(forceUpload), UPLOAD_EXECUTOR);
                });
            } else {
                String relativePath = request;
                // False means the path is skipped; the log line below reports this as "file
                // unchanged".
                boolean uploadNeeded = buf.readBoolean();

                if (uploadNeeded) {
                    System.out.println("[BBS] Server approved upload for: " + relativePath);

                    client.execute(() -> {
                        CompletableFuture.runAsync(() -> {
                            try {
                                File clientAssetsDir = new File(class_310.method_1551().field_1697, "config/bbs/assets");
                                File file = new File(clientAssetsDir, relativePath);

                                // Only files that exist and stay inside the assets folder are
                                // sent. Any other path is skipped without an error.
                                if (file.exists() && isInsideAssetsDir(clientAssetsDir, file)) {
                                    performFileUpload(relativePath, file);
                                }
                            } catch (IOException e) {
                                System.err.println("[BBS] Failed to upload " + relativePath + ": " + e.getMessage());
                            }
                        }, UPLOAD_EXECUTOR);
                    });
                } else {
                    System.out.println("[BBS] Server skipped upload for: " + relativePath + " (file unchanged)");
                }
            }
        });
    }

    private static void uploadClientAssets() {
        uploadClientAssets(false);
    }

    /**
     * Walks every regular file under the client's config/bbs/assets folder and sends one upload
     * request per file. File data goes out only when the server later approves that path. If one
     * file fails, the failure is logged and the walk continues; a missing folder just logs and
     * returns.
     */
    private static void uploadClientAssets(boolean forceUpload) {
        try {
            File clientAssetsDir = new File(class_310.method_1551().field_1697, "config/bbs/assets");
            if (!clientAssetsDir.exists()) {
                System.out.println("[BBS] No client assets to upload");
                return;
            }

            Files.walk(clientAssetsDir.toPath())
                    .filter(p -> Files.isRegularFile(p))
                    .forEach(path -> {
                        File file = path.toFile();
                        // Separators become forward slashes whatever the OS. For example,
                        // models\a\b.png on Windows becomes models/a/b.png, the same form the
                        // receivers resolve against the assets folder.
                        String relativePath = clientAssetsDir.toPath().relativize(path).toString().replace(File.separatorChar, '/');

                        try {
                            uploadFileToServer(relativePath, file, forceUpload);
                            System.out.println("[BBS] Upload request sent for: " + relativePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            System.err.println("[BBS] Failed to send upload request: " + relativePath);
                        }
                    });

            System.out.println("[BBS] Client asset upload requests completed");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the path and the current time on KEEP_ALIVE_CHANNEL only when a connection exists. Any
     * failure is logged and swallowed, so it never aborts an upload.
     */
    private static void sendKeepAlive(String relativePath) {
        try {
            class_310 client = class_310.method_1551();
            if (client.method_1562() != null && client.method_1562().method_48296() != null) {
                class_2540 buf = new class_2540(Unpooled.buffer());
                buf.method_10814(relativePath);
                buf.writeLong(System.currentTimeMillis());
                ClientPlayNetworking.send(KEEP_ALIVE_CHANNEL, buf);
                System.out.println("[BBS] Keep-alive sent for: " + relativePath);
            }
        } catch (Exception e) {
            System.err.println("[BBS] Error sending keep-alive for " + relativePath + ": " + e.getMessage());
        }
    }

    private static void uploadFileToServer(String relativePath, File file) throws IOException {
        uploadFileToServer(relativePath, file, false);
    }

    /**
     * Request layout: the path string, the SHA-256 hex string, then the force flag. The server's
     * answer for this path comes back later on the same channel and is handled by the receiver
     * above.
     */
    private static void uploadFileToServer(String relativePath, File file, boolean forceUpload) throws IOException {
        String fileHash = calculateFileHash(file);

        class_2540 requestBuf = new class_2540(Unpooled.buffer());
        requestBuf.method_10814(relativePath);
        requestBuf.method_10814(fileHash);
        requestBuf.writeBoolean(forceUpload);

        System.out.println("[BBS] Sending upload request for: " + relativePath + " (force: " + forceUpload + ")");
        ClientPlayNetworking.send(UPLOAD_REQUEST_CHANNEL, requestBuf);
    }

    /**
     * Reads the whole file and sends it in 24 KiB chunks, grouped into batches of five. The packet
     * layout matches the asset receiver: path, index, total, length, data. For example, a
     * 100000-byte file gives ceil(100000 / 24576) = 5 chunks, the last one 1696 bytes, all in a
     * single batch.
     */
    private static void performFileUpload(String relativePath, File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        int chunkSize = 24 * 1024;
        // An empty file gives 0 chunks and 0 batches, so only the final keep-alive is sent.
        int totalChunks = (int) Math.ceil(bytes.length / (double) chunkSize);

        System.out.println("[BBS] Starting upload: " + relativePath + " (" + totalChunks + " chunks)");

        long lastKeepAlive = System.currentTimeMillis();
        final long KEEP_ALIVE_INTERVAL = 1000;

        int batchSize = 5;
        int totalBatches = (int) Math.ceil((double) totalChunks / batchSize);

        for (int batch = 0; batch < totalBatches; batch++) {

            int batchStart = batch * batchSize;
            int batchEnd = Math.min(totalChunks, batchStart + batchSize);

            long currentTime = System.currentTimeMillis();
            // At each batch start a keep-alive is sent if more than one second has passed since
            // the last one recorded here. The per-chunk keep-alives below do not reset this timer.
            if (currentTime - lastKeepAlive > KEEP_ALIVE_INTERVAL) {
                sendKeepAlive(relativePath);
                lastKeepAlive = currentTime;
            }

            for (int i = batchStart; i < batchEnd; i++) {
                int retryCount = 0;
                final int MAX_RETRIES = 3;
                boolean chunkSent = false;

                // Each chunk gets up to three attempts, and a closed or missing connection counts
                // as a failure. Failed attempts are followed by waits of 100 ms, then 200 ms; a
                // third failure aborts the whole upload with an IOException.
                while (!chunkSent && retryCount < MAX_RETRIES) {
                    try {
                        class_310 client = class_310.method_1551();
                        if (client.method_1562() != null && client.method_1562().method_48296() != null) {
                            if (!client.method_1562().method_48296().method_10758()) {
                                throw new IOException("Network connection is closed");
                            }

                            // Chunk i covers bytes from i * 24576 up to the smaller of the file
                            // length and (i + 1) * 24576.
                            int start = i * chunkSize;
                            int end = Math.min(bytes.length, start + chunkSize);
                            byte[] chunk = Arrays.copyOfRange(bytes, start, end);

                            class_2540 buf = new class_2540(Unpooled.buffer());
                            buf.method_10814(relativePath);
                            buf.writeInt(i);
                            buf.writeInt(totalChunks);
                            buf.writeInt(chunk.length);
                            buf.writeBytes(chunk);

                            ClientPlayNetworking.send(CLIENT_UPLOAD_CHANNEL, buf);
                            chunkSent = true;

                            // An extra keep-alive goes out on every tenth chunk: indices 0, 10, 20
                            // and so on.
                            if (i % 10 == 0) {
                                sendKeepAlive(relativePath);
                            }

                            // This sleep runs after chunkSent is set. An exception here is logged
                            // and waited on in the catch, but the loop then ends without resending
                            // the chunk.
                            Thread.sleep(10);
                        } else {
                            throw new IOException("Network connection is not available");
                        }
                    } catch (Exception e) {
                        retryCount++;
                        System.err.println("[BBS] Error uploading chunk " + i + " of " + relativePath + " (attempt " + retryCount + "/" + MAX_RETRIES + "): " + e.getMessage());

                        if (retryCount >= MAX_RETRIES) {
                            throw new IOException("Failed to upload chunk " + i + " after " + MAX_RETRIES + " attempts", e);
                        }

                        try {
                            Thread.sleep(100 * retryCount); // Wait a little longer after each failed attempt
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            throw new IOException("Upload interrupted during retry", ie);
                        }
                    }
                }
            }

            // Pauses 5 ms between batches, but not after the last one. An interrupt during the
            // pause aborts the upload.
            if (batch < totalBatches - 1) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Upload interrupted", e);
                }
            }
        }
        // A closing keep-alive is sent after the last chunk, and also for empty files.
        sendKeepAlive(relativePath);
        System.out.println("[BBS] Upload completed: " + relativePath);
    }
}
