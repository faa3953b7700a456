/*
 * Server-side setup. It registers the server packet receivers, then hooks three things: player
 * join, so each joining player is sent skins and assets and passed to the connect handler; player
 * disconnect, which calls the matching handler; and command registration, which adds the /bbs
 * command tree.
 */
package com.fenrinix.bbs_server_sync;

import com.fenrinix.bbs_server_sync.commands.ServerSyncCommand;
import com.fenrinix.bbs_server_sync.network.NetworkHandlerServer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;

public class BBSServerSync implements ModInitializer {
    @Override
    public void onInitialize() {

        NetworkHandlerServer.registerServerReceiver();

        // On join the calls run in a fixed order: skins, then assets, then onPlayerConnect. Each
        // one gets the joining player taken from the connection handler.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.field_14140;

            NetworkHandlerServer.sendAllSkinsOnJoin(player);
            NetworkHandlerServer.sendAssetsToPlayer(player);
            NetworkHandlerServer.onPlayerConnect(player);
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> NetworkHandlerServer.onPlayerDisconnect(handler.field_14140));

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            ServerSyncCommand.register(dispatcher);
        });
    }
}
