/*
 * Maps each plugin command to its section in the command config file and to the class that
 * implements it. `path` is the key prefix, and each getter appends a fixed suffix such as
 * ".command" or ".permission". The config is re-read on every call, so nothing is cached here. An
 * empty string is returned as null, so callers only have to check for null. A missing alias list
 * gives an empty list.
 */
package de.quanerio.coinsystem.commands.enums;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.commands.account.AccountCommand;
import de.quanerio.coinsystem.commands.bank.BankCommand;
import de.quanerio.coinsystem.commands.coins.CoinsCommand;
import de.quanerio.coinsystem.commands.logs.LogsCommand;
import de.quanerio.coinsystem.commands.network.NetworkCommand;
import de.quanerio.coinsystem.commands.pay.PayCommand;
import de.quanerio.coinsystem.commands.topten.TopCoinsCommand;
import de.quanerio.coinsystem.commands.updatecoins.UpdateCoinsCommand;
import de.quanerio.coinsystem.commands.withdraw.WithdrawCommand;

import java.util.ArrayList;

public enum Commands {

    COINS("commands.coins", CoinsCommand.class),
    ADD_COINS("commands.update_coins", UpdateCoinsCommand.class),
    PAY("commands.pay", PayCommand.class),
    WITHDRAW("commands.withdraw", WithdrawCommand.class),
    LOGS("commands.logs", LogsCommand.class),
    TOP_COINS("commands.top_coins", TopCoinsCommand.class),
    NETWORK("commands.network", NetworkCommand.class),
    ACCOUNT("commands.account", AccountCommand.class),
    BANK("commands.bank", BankCommand.class);

    /**
     * Config prefix for this command; for example PAY reads its permission from
     * "commands.pay.permission".
     */
    final String path;
    /**
     * Implementing class, returned as-is by getClassFrom and never instantiated here.
     */
    final Class<? extends Object> clas;

    Commands(String path, Class<? extends Object> clas) {
        this.path = path;
        this.clas = clas;
    }

    public String getCommand() {
        Object command_raw = CoinSystem.getCommandFileConfig().getOrElse(path+".command", null);
        // An empty value counts as absent. A stored value that is not a String fails the cast on
        // the return line with a ClassCastException.
        if(command_raw != null && command_raw.toString().equalsIgnoreCase("")) {
            command_raw = null;
        }

        return (String) command_raw;
    }

    public Class<? extends Object> getClassFrom() {
        return clas;
    }

    public String getPermission() {
        Object permission_raw = CoinSystem.getCommandFileConfig().getOrElse(path+".permission", null);
        if(permission_raw != null && permission_raw.toString().equalsIgnoreCase("")) {
            permission_raw = null;
        }

        return (String) permission_raw;
    }

    public String getUsage() {
        Object usage_raw = CoinSystem.getCommandFileConfig().getOrElse(path+".usage", null);
        if(usage_raw != null && usage_raw.toString().equalsIgnoreCase("")) {
            usage_raw = null;
        }

        return (String) usage_raw;
    }

    public String getDescription() {
        Object description_raw = CoinSystem.getCommandFileConfig().getOrElse(path+".description", null);
        if(description_raw != null && description_raw.toString().equalsIgnoreCase("")) {
            description_raw = null;
        }

        return (String) description_raw;
    }

    /**
     * The default is a new list on each call, so a caller adding to it changes no shared state.
     */
    public ArrayList<String> getAliases() {
        return CoinSystem.getCommandFileConfig().getOrElse(path+".aliases", new ArrayList<String>());
    }

}
