/*
 * Holds a public log4j logger named for the addon and writes one credit line to it when the mod
 * initializes.
 */
package com.fenrinix.bbs_server_sync;

import net.fabricmc.api.ModInitializer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerSyncAddon implements ModInitializer {

    public static final Logger LOGGER = LogManager.getLogger("BBS Server Sync Addon");
    @Override
    public void onInitialize() {
        LOGGER.info("[BBS Extended Server Sync Addon] This mod made by devalpha & devbeta");
    }
}
