/*
 * Client setup. It gives the skin manager the game's run directory first, because the skin packets
 * handled by the receivers registered next save files relative to that directory.
 */
package com.fenrinix.bbs_server_sync;

import com.fenrinix.bbs_server_sync.network.ClientSkinManager;
import com.fenrinix.bbs_server_sync.network.NetworkHandlerClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class BBSServerSyncClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientSkinManager.init(class_310.method_1551().field_1697);

        NetworkHandlerClient.registerClientReceiver();
    }

}
