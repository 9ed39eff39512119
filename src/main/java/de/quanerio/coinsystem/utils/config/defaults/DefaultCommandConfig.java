/*
 * Seeds the commands file config with a default block per command under commands.<name>: the
 * literal to type, a permission node, a usage and description text, an alias list and, for some
 * commands, nested sub_commands entries. Each key is written with night-config's add, which only
 * stores a value when the path is still empty, so values an owner already edited survive every
 * run; only the version key is overwritten. Dotted paths are split into nested sections, so
 * commands.coins.command becomes a command entry inside coins inside commands.
 */
package de.quanerio.coinsystem.utils.config.defaults;

import de.quanerio.coinsystem.CoinSystem;
import com.electronwill.nightconfig.core.file.FileConfig;
import de.quanerio.coinsystem.utils.config.defaults.interfaces.CoinDefaultConfig;

import java.util.ArrayList;

/**
 * Implements CoinDefaultConfig through its single method and keeps no state between calls.
 */
public class DefaultCommandConfig implements CoinDefaultConfig {

    /**
     * Create some default commands and a simple config field "version" where we can check the current version
     */
    @Override
    public void generateDefaultValues() {

        // Works on the shared FileConfig held by CoinSystem; this method itself never calls save,
        // so persisting these values depends on whoever saves that instance.
        FileConfig commandsFile = CoinSystem.getCommandFileConfig();


        // Unlike the add calls below, set replaces whatever version is stored, so after each run
        // the file reports the latest command-config version even though all older keys were left
        // as they were.
        commandsFile.set("version", CoinSystem.getLastCommandConfigVersion());

        // With add a repeated run skips existing paths: if an owner changed commands.coins.command
        // to money, that value stays, and only keys still missing receive their default.
        commandsFile.add("commands.coins.command", "coins");
        commandsFile.add("commands.coins.permission", "system.commands.coins.display");
        commandsFile.add("commands.coins.other_permission", "system.commands.coins.display.others");
        commandsFile.add("commands.coins.usage", ":prefix: &7Please use: &6/coins [name,uuid]");
        commandsFile.add("commands.coins.description", "Command to display own or target coin balance");
        // Each command gets its own fresh empty list, so the aliases entries never share one list
        // object.
        ArrayList<String> coinsAliases = new ArrayList<>();
        commandsFile.add("commands.coins.aliases", coinsAliases);
        // Only the coins block carries help_sub_command; the commands.help section below gets no
        // command, usage or alias keys, only all_permission.
        commandsFile.add("commands.coins.help_sub_command", "help");

        commandsFile.add("commands.help.all_permission", "system.commands.help.all");

        commandsFile.add("commands.update_coins.command", "updatecoins");
        commandsFile.add("commands.update_coins.permission", "system.commands.coins.update");
        commandsFile.add("commands.update_coins.usage", ":prefix: &7Please use: &6/updatecoins <name,uuid> <amount>");
        commandsFile.add("commands.update_coins.description", "Command to add/remove coins to a player");
        ArrayList<String> updateCoinsAliases = new ArrayList<>();
        commandsFile.add("commands.update_coins.aliases", updateCoinsAliases);

        commandsFile.add("commands.pay.command", "pay");
        commandsFile.add("commands.pay.permission", "system.commands.coins.pay");
        commandsFile.add("commands.pay.usage", ":prefix: &7/pay &6<name,uuid> <amount>");
        commandsFile.add("commands.pay.description", "Command to pay coins to another player");
        ArrayList<String> payAliases = new ArrayList<>();
        commandsFile.add("commands.pay.aliases", payAliases);

        commandsFile.add("commands.logs.command", "coinlog");
        commandsFile.add("commands.logs.permission", "system.commands.coinlog");
        commandsFile.add("commands.logs.usage", ":prefix: &7Please use: &6/coinlog [payments,update_coins,cache] [name or uuid]");
        commandsFile.add("commands.logs.description", "Command to display logs from a player");
        // Sub-commands of coinlog sit one level deeper as sub_commands.<name>, each with its own
        // command literal and permission node; the three names match the choices listed in the
        // usage string above.
        commandsFile.add("commands.logs.sub_commands.payments.command", "payments");
        commandsFile.add("commands.logs.sub_commands.payments.permission", "system.commands.coinlog.payments");
        commandsFile.add("commands.logs.sub_commands.cache.command", "cache");
        commandsFile.add("commands.logs.sub_commands.cache.permission", "system.commands.coinlog.cache");
        commandsFile.add("commands.logs.sub_commands.update_coins.command", "update_coins");
        commandsFile.add("commands.logs.sub_commands.update_coins.permission", "system.commands.coinlog.update_coins");
        ArrayList<String> logsAliases = new ArrayList<>();
        commandsFile.add("commands.logs.aliases", logsAliases);

        commandsFile.add("commands.top_coins.command", "topcoins");
        commandsFile.add("commands.top_coins.permission", "system.commands.coins.top");
        commandsFile.add("commands.top_coins.usage", ":prefix: &7Please use: &6/topcoins");
        commandsFile.add("commands.top_coins.description", "Command to show top 10 balanced player");
        ArrayList<String> topCoinsAliases = new ArrayList<>();
        commandsFile.add("commands.top_coins.aliases", topCoinsAliases);

        commandsFile.add("commands.withdraw.command", "withdraw");
        commandsFile.add("commands.withdraw.permission", "system.commands.coins.withdraw");
        commandsFile.add("commands.withdraw.usage", ":prefix: &7Please use: &6/withdraw <amount>");
        commandsFile.add("commands.withdraw.description", "Command to withdraw coins to physical item");
        ArrayList<String> withdrawAliases = new ArrayList<>();
        commandsFile.add("commands.withdraw.aliases", withdrawAliases);

        commandsFile.add("commands.network.command", "coinnetwork");
        commandsFile.add("commands.network.permission", "system.commands.network");
        commandsFile.add("commands.network.usage", ":prefix: &7Please use: &6/coinnetwork <status|change|transport> [channel]");
        commandsFile.add("commands.network.description", "Admin: switch the network Redis channel");
        ArrayList<String> networkAliases = new ArrayList<>();
        // Aliases are put into the list before it is passed to add, so the stored default holds
        // coinnet and cnet; network and account are the only commands whose default alias lists
        // are not empty.
        networkAliases.add("coinnet");
        networkAliases.add("cnet");
        commandsFile.add("commands.network.aliases", networkAliases);
        // These sub_commands define only a command literal and no permission node of their own;
        // the block's only permission key is commands.network.permission.
        commandsFile.add("commands.network.sub_commands.status.command", "status");
        commandsFile.add("commands.network.sub_commands.change.command", "change");
        commandsFile.add("commands.network.sub_commands.transport.command", "transport");

        // Multi-type account administration
        commandsFile.add("commands.account.command", "coinaccount");
        commandsFile.add("commands.account.permission", "system.commands.account.admin");
        commandsFile.add("commands.account.usage", ":prefix: &7Please use: &6/coinaccount <create|info|list|deposit|withdraw|delete> [name] [type|amount] [ownerRef]");
        commandsFile.add("commands.account.description", "Admin: manage SERVER/BANK/GROUP coin accounts");
        ArrayList<String> accountAliases = new ArrayList<>();
        accountAliases.add("caccount");
        commandsFile.add("commands.account.aliases", accountAliases);
        // The six sub-command literals mirror the alternatives in the usage text, but usage is a
        // separate key, so renaming one here leaves the usage string unchanged.
        commandsFile.add("commands.account.sub_commands.create.command", "create");
        commandsFile.add("commands.account.sub_commands.info.command", "info");
        commandsFile.add("commands.account.sub_commands.list.command", "list");
        commandsFile.add("commands.account.sub_commands.deposit.command", "deposit");
        commandsFile.add("commands.account.sub_commands.withdraw.command", "withdraw");
        commandsFile.add("commands.account.sub_commands.delete.command", "delete");

        // Personal bank account ("/bank [deposit|withdraw] [amount]")
        commandsFile.add("commands.bank.command", "bank");
        commandsFile.add("commands.bank.permission", "system.commands.bank");
        commandsFile.add("commands.bank.usage", ":prefix: &7Please use: &6/bank [deposit|withdraw] [amount]");
        commandsFile.add("commands.bank.description", "Command to manage your personal bank account");
        ArrayList<String> bankAliases = new ArrayList<>();
        commandsFile.add("commands.bank.aliases", bankAliases);
        // Both bank sub_commands reuse the words deposit and withdraw, which also appear under
        // commands.account.sub_commands; the separate paths let each be renamed on its own.
        commandsFile.add("commands.bank.sub_commands.deposit.command", "deposit");
        commandsFile.add("commands.bank.sub_commands.withdraw.command", "withdraw");
    }
}
