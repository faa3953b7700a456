/*
 * Builds the /bbs command tree. "model reload" pushes the server's assets to every listed player
 * on a background thread. "model upload [--force]" files a request and announces it to level-4
 * players. "accept <player>" lets a level-4 source approve a pending request, which asks that
 * player's client for its assets. Pending requests sit in uploadRequests under the player name,
 * plus a "<name>_force" key for forced ones. lastUploadRequest holds each player's latest request
 * time and drives a 30-second per-player cooldown.
 */
package com.fenrinix.bbs_server_sync.commands;

import com.fenrinix.bbs_server_sync.network.NetworkHandlerServer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class ServerSyncCommand {

    /**
     * Threads are daemons, so queued reload work does not keep the JVM alive. The cached pool
     * creates threads on demand and reuses idle ones.
     */
    private static final Executor ASYNC_EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "BBS-ModelSync");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Maps player name to request time. A forced request adds a second "<name>_force" entry.
     * Entries are removed only by the accept command.
     */
    private static final ConcurrentHashMap<String, Long> uploadRequests = new ConcurrentHashMap<>();
    /**
     * Latest request time per player. It is never cleared, so the cooldown still applies after a
     * request has been accepted.
     */
    private static final ConcurrentHashMap<String, Long> lastUploadRequest = new ConcurrentHashMap<>();
    /**
     * Cooldown in milliseconds, which is 30 seconds.
     */
    private static final long UPLOAD_REQUEST_COOLDOWN = 30000;

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
            class_2170.method_9247("bbs")
                .then(
                    class_2170.method_9247("model")
                        .then(
                            class_2170.method_9247("reload")
                                .executes(context -> {
                                    class_2168 source = context.getSource();
                                    // The "starting" message goes out before the async work is
                                    // queued. The command returns 1 at once while the sending
                                    // continues in the background.
                                    source.method_9226(() -> class_2561.method_43471("command.model.reload.starting"), false);

                                    CompletableFuture.runAsync(() -> {
                                        try {
                                            // This path is relative to the server's working
                                            // directory. Only its existence is checked here; the
                                            // per-player sending is done by sendAssetsToPlayer.
                                            File assetDir = new File("config/bbs/assets");
                                            if (assetDir.exists()) {
                                                for (class_3222 player : source.method_9211().method_3760().method_14571()) {
                                                    NetworkHandlerServer.sendAssetsToPlayer(player);
                                                }
                                                source.method_9226(() -> class_2561.method_43471("command.model.reload.success"), true);
                                            } else {
                                                source.method_9213(class_2561.method_43471("command.model.reload.no_assets"));
                                            }
                                        } catch (Exception e) {
                                            // Any exception, including one from a single player's
                                            // send, ends the loop. Players already handled keep
                                            // what they were sent, and the message is reported to
                                            // the source.
                                            source.method_9213(class_2561.method_43469("command.model.reload.error", e.getMessage()));
                                            e.printStackTrace();
                                        }
                                    }, ASYNC_EXECUTOR);

                                    return 1;
                                })
                        )
                        .then(
                            class_2170.method_9247("upload")
                                .executes(context -> executeUploadCommand(context, false))
                                .then(
                                    class_2170.method_9247("--force")
                                        .executes(context -> executeUploadCommand(context, true))
                                )
                        )
                )
                .then(
                    class_2170.method_9247("accept")
                        .then(
                            class_2170.method_9244("player", StringArgumentType.word())
                                .executes(context -> {
                                    class_2168 source = context.getSource();
                                    String targetPlayer = StringArgumentType.getString(context, "player");

                                    // Requires permission level 4. Without it the source gets
                                    // no_permission and the command returns 0.
                                    if (!source.method_9259(4)) {
                                        source.method_9213(class_2561.method_43471("command.model.accept.no_permission"));
                                        return 0;
                                    }

                                    // Only the plain name key is checked, so forced and unforced
                                    // requests are both found here.
                                    if (!uploadRequests.containsKey(targetPlayer)) {
                                        source.method_9213(class_2561.method_43469("command.model.accept.no_request", targetPlayer));
                                        return 0;
                                    }

                                    // The request is consumed before the online lookup. If the
                                    // player turns out to be offline, they must send a new
                                    // request.
                                    uploadRequests.remove(targetPlayer);
                                    class_3222 player = source.method_9211().method_3760().method_14566(targetPlayer);
                                    if (player != null) {
                                        player.method_7353(class_2561.method_43471("command.model.upload.approved"), false);

                                        // The force flag comes from its own key. For example,
                                        // "/bbs model upload --force" by player p1 stores both
                                        // "p1" and "p1_force", so this yields true.
                                        boolean forceUpload = uploadRequests.containsKey(targetPlayer + "_force");
                                        NetworkHandlerServer.requestClientAssets(player, forceUpload);

                                        // Cleared after the asset request is sent, so p1's next
                                        // request starts unforced.
                                        if (forceUpload) {
                                            uploadRequests.remove(targetPlayer + "_force");
                                        }

                                        source.method_9226(() -> class_2561.method_43469("command.model.accept.success", targetPlayer), true);
                                    } else {
                                        source.method_9213(class_2561.method_43469("command.model.accept.player_offline", targetPlayer));
                                        return 0;
                                    }

                                    return 1;
                                })
                        )
                )
        );
    }

    /**
     * Shared by "upload" and "upload --force". It checks that the caller is a player, applies the
     * cooldown, stores the request and notifies level-4 players. It returns 1 on success and 0
     * when the request is rejected.
     */
    private static int executeUploadCommand(CommandContext<class_2168> context, boolean forceUpload) {
        class_2168 source = context.getSource();

        // The pattern binding yields the calling player. Sources that are not players, such as the
        // console, are rejected.
        if (!(source.method_9228() instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43471("command.model.upload.player_only"));
            return 0;
        }

        String playerName = player.method_5477().getString();

        long currentTime = System.currentTimeMillis();
        Long lastRequest = lastUploadRequest.get(playerName);
        // Example: with a 30000 ms cooldown and a previous request 12400 ms ago, the remaining
        // time is (30000 - 12400) / 1000 = 17 seconds. Integer division truncates the result.
        if (lastRequest != null && (currentTime - lastRequest) < UPLOAD_REQUEST_COOLDOWN) {
            long remainingTime = (UPLOAD_REQUEST_COOLDOWN - (currentTime - lastRequest)) / 1000;
            source.method_9213(class_2561.method_43469("command.model.upload.cooldown", remainingTime));
            return 0;
        }

        // Times are stored only after the cooldown check passes, so rejected attempts do not
        // restart the cooldown.
        uploadRequests.put(playerName, currentTime);
        if (forceUpload) {
            uploadRequests.put(playerName + "_force", currentTime);
        }
        lastUploadRequest.put(playerName, currentTime);

        // Each listed player with permission level 4 gets the request line and the accept
        // instruction. If no such player is online, the request still waits in the map.
        for (class_3222 admin : source.method_9211().method_3760().method_14571()) {
            if (admin.method_5687(4)) {
                if (forceUpload) {
                    admin.method_7353(class_2561.method_43469("command.model.upload.request.force", playerName), false);
                } else {
                    admin.method_7353(class_2561.method_43469("command.model.upload.request", playerName), false);
                }
                admin.method_7353(class_2561.method_43469("command.model.upload.accept_instruction", playerName), false);
            }
        }

        if (forceUpload) {
            source.method_9226(() -> class_2561.method_43471("command.model.upload.sent.force"), false);
        } else {
            source.method_9226(() -> class_2561.method_43471("command.model.upload.sent"), false);
        }
        return 1;
    }

}
