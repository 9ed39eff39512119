/*
 * Each constant links a short name to a JSON file in the plugin's data folder. It builds that
 * file's FileConfig once, when the enum is first initialised, so CoinSystem.getInstance() must
 * already return the plugin before ConfigType is first used.
 */
package de.quanerio.coinsystem.utils.config.types;

import de.quanerio.coinsystem.CoinSystem;
import com.electronwill.nightconfig.core.file.FileConfig;

public enum ConfigType {

    NORMAL("normal", "config.json"),
    COMMAND("command", "commands.json"),
    DATABASE("database", "database.json"),
    INVENTORIES("inventories", "inventories.json"),
    NETWORK("network", "network.json");

    private final String name;
    private final FileConfig fileConfig;

    ConfigType(String name, String fileName) {
        this.name = name;
        // sync() makes saves synchronous, and preserveInsertionOrder keeps keys in the order they
        // were added, so defaults are saved in the order they are written.
        this.fileConfig = FileConfig.builder(CoinSystem.getInstance().getDataFolder() + "/" + fileName)
                .sync()
                .preserveInsertionOrder()
                .build();
    }

    public String getName() {
        return name;
    }

    public FileConfig getFileConfig() {
        return fileConfig;
    }
}
