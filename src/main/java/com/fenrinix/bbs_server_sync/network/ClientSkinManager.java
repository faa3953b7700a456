/*
 * Stores received player skins on disk and remembers them in memory. saveSkin copies a file to
 * "<name>.png" under the run directory's player-skin folder and records it; getSkin and hasSkin
 * answer only from that in-memory map. init must run before any save. The map is not rebuilt from
 * disk, so skins saved in an earlier session are not listed until they are received again.
 */
package com.fenrinix.bbs_server_sync.network;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ClientSkinManager {
    /**
     * Maps player name to saved file. It is filled only by saveSkin.
     */
    private static final Map<String, File> skinCache = new HashMap<>();
    private static final String SKINS_PATH = "config/bbs/assets/models/playerskins/";
    private static File gameDir;

    public static void init(File runDirectory) {
        gameDir = runDirectory;
    }

    public static void saveSkin(String playerName, File skinFile) throws IOException {
        // The player name is used as given in the file name.
        File savedSkin = new File(gameDir, SKINS_PATH + playerName + ".png");
        if (!savedSkin.getParentFile().exists()) {
            savedSkin.getParentFile().mkdirs();
        }

        // Overwrites any earlier skin with the same name. The cache is updated only after the copy
        // succeeds.
        Files.copy(skinFile.toPath(), savedSkin.toPath(), StandardCopyOption.REPLACE_EXISTING);
        skinCache.put(playerName, savedSkin);

    }

    public static File getSkin(String playerName) {
        return skinCache.get(playerName);
    }

    public static boolean hasSkin(String playerName) {
        return skinCache.containsKey(playerName);
    }

}
