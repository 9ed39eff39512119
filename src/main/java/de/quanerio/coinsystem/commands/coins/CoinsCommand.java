/*
 * Implements the coins command, which shows the sender's own coin balance, another player's
 * balance looked up by name or UUID, or a help listing of the plugin's commands. execute checks
 * permission and then lets handleHelp claim the call before it requires a database connection, so
 * help still answers while the database is down. Player lookups go through resolveTarget and are
 * then checked with CoinApi.isRegistered before a CoinPlayer is loaded. The help word and the
 * other-player permission are read from the command config on every call rather than being cached.
 */
package de.quanerio.coinsystem.commands.coins;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.commands.enums.Commands;
import de.quanerio.coinsystem.utils.cache.CoinPlayer;
import de.quanerio.coinsystem.utils.language.LanguagePath;
import de.quanerio.coinsystem.utils.messages.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class CoinsCommand extends BukkitCommand {
    /**
     * For the first argument, offers the configured help word and the names of online players that
     * start with what was typed. For the second, offers "--all" only when the first argument is
     * the help word. Offline players are not suggested.
     */
    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
        List<String> list = new ArrayList<>();
        String helpWord = CoinSystem.getCommandFileConfig().getOrElse("commands.coins.help_sub_command", "help");

        if(args.length == 1) {
            if(helpWord.toLowerCase().startsWith(args[0].toLowerCase())) {
                list.add(helpWord);
            }

            for(Player online : Bukkit.getOnlinePlayers()) {
                if(online.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    list.add(online.getName());
                }
            }
        } else if(args.length == 2 && args[0].equalsIgnoreCase(helpWord) && "--all".startsWith(args[1].toLowerCase())) {
            list.add("--all");
        }
        return list;
    }

    /**
     * Every property comes from commands.coins.* in the command config, and the permission set
     * here is the one testPermission checks.
     */
    public CoinsCommand() {
        super(CoinSystem.getCommandFileConfig().get("commands.coins.command"));

        setDescription(CoinSystem.getCommandFileConfig().get("commands.coins.description"));
        setPermission(CoinSystem.getCommandFileConfig().get("commands.coins.permission"));
        setAliases(CoinSystem.getCommandFileConfig().get("commands.coins.aliases"));
        setUsage(CoinSystem.getCommandFileConfig().get("commands.coins.usage"));
    }

    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
        if(!testPermission(sender)) return true;

        // Help is handled before the database check, so /coins help works even when the database
        // is not connected.
        if (handleHelp(sender, args)) {
            return true;
        }

        if (!CoinSystem.getDatabaseManager().isConnected()) {
            new Msg(sender, LanguagePath.GENERAL_DATABASE_NOT_CONNECTED)
                    .translateAlternateColorCodes()
                    .send();
            return true;
        }

        // /coins
        if (args.length == 0) {
            // The bare form needs a player sender because it reports the sender's own balance.
            if(!(sender instanceof Player)) {
                sender.sendMessage("Only for players. But you can use coins <name, uuid> to see balance from players.");
                return true;
            }

            Player player = (Player) sender;
            CoinPlayer coinPlayer = CoinApi.getOrCreateCoinPlayer(player.getUniqueId());

            new Msg(sender, LanguagePath.COMMANDS_COINS_SUCCESS)
                    .translateAlternateColorCodes()
                    .replace(":balance:", CoinApi.formatCurrency(coinPlayer.getCoinPlayerBalance()))
                    .replace(":name:", coinPlayer.getName() + "")
                    .replace(":uuid:", coinPlayer.getUuid() + "")
                    .replace(":database_id:", coinPlayer.getDatabaseId() + "")
                    .currency(coinPlayer.getCoinPlayerBalance())
                    .send();

            // /coins <name, uuid>
        } else if(args.length == 1) {
            // When no other_permission is configured, anyone allowed to run the command may look
            // up other players.
            String permissionOther = CoinSystem.getCommandFileConfig().getOrElse("commands.coins.other_permission", null);
            if(permissionOther != null && !sender.hasPermission(permissionOther)) {
                new Msg(sender, LanguagePath.COMMANDS_COINS_FAILED_MISSING_PERMISSIONS_FOR_TARGET)
                        .translateAlternateColorCodes()
                        .send();
                return true;
            }

            // A null result only comes from an argument that contains a hyphen but does not parse
            // as a UUID.
            UUID target_UUID = resolveTarget(args[0]);

            if(target_UUID == null) {
                new Msg(sender, LanguagePath.COMMANDS_COINS_FAILED_UUID_NOT_REGISTERED)
                        .translateAlternateColorCodes()
                        .replace(":player_name:", args[0])
                        .send();
                return true;
            }

            // Names that resolve to a UUID with no stored record stop here with the same
            // not-registered message, this time also carrying the UUID.
            if(!CoinApi.isRegistered(target_UUID.toString())) {
                new Msg(sender, LanguagePath.COMMANDS_COINS_FAILED_UUID_NOT_REGISTERED)
                        .translateAlternateColorCodes()
                        .replace(":player_name:", args[0])
                        .replace(":uuid:", target_UUID.toString())
                        .send();
                return true;
            }

            CoinPlayer coinPlayer = CoinApi.getOrCreateCoinPlayer(target_UUID);
            double targetBalance = coinPlayer.getCoinPlayerBalance();
            new Msg(sender, LanguagePath.COMMANDS_COINS_TARGET_SUCCESS)
                    .translateAlternateColorCodes()
                    .replace(":balance:", CoinApi.formatCurrency(targetBalance))
                    .replace(":name:", coinPlayer.getName() + "")
                    .replace(":uuid:", coinPlayer.getUuid() + "")
                    .replace(":database_id:", coinPlayer.getDatabaseId() + "")
                    .currency(targetBalance)
                    .send();

            // Wrong usage
        } else {
            // Two or more arguments that were not a help request print the usage text.
            new Msg(sender, this.getUsage())
                    .translateAlternateColorCodes()
                    .send();
        }
        return false;
    }

    /**
     * Returns false, so execute carries on, unless the first argument is the configured help word.
     * In that case it always sends the listing and returns true.
     */
    private boolean handleHelp(CommandSender sender, String[] args) {
        String helpWord = CoinSystem.getCommandFileConfig().getOrElse("commands.coins.help_sub_command", "help");
        if(args.length == 0 || !args[0].equalsIgnoreCase(helpWord)) {
            return false;
        }

        String allPermission = CoinSystem.getCommandFileConfig().getOrElse("commands.help.all_permission", "system.commands.help.all");
        // A full listing needs both "--all" and the help-all permission, and a null or empty
        // permission setting lets everyone see everything. For example, a sender without the
        // permission who types "help --all" gets the no-permission message and then the normal
        // filtered list.
        boolean requestedAll = args.length >= 2 && args[1].equalsIgnoreCase("--all");
        boolean canSeeAll = allPermission == null || allPermission.isEmpty() || sender.hasPermission(allPermission);
        boolean showAll = requestedAll && canSeeAll;

        if(requestedAll && !canSeeAll) {
            new Msg(sender, LanguagePath.COMMANDS_HELP_NO_PERMISSION)
                    .translateAlternateColorCodes()
                    .send();
        }

        StringBuilder builder = new StringBuilder(LanguagePath.COMMANDS_HELP_HEADER.getText());
        String lineTemplate = LanguagePath.COMMANDS_HELP_LINE.getText();

        // Commands with no name are skipped. The rest are shown when listing all, when they need
        // no permission, or when the sender holds their permission.
        for(Commands command : Commands.values()) {
            String commandName = command.getCommand();
            if(commandName == null || commandName.isEmpty()) {
                continue;
            }

            String permission = command.getPermission();
            boolean visible = showAll || permission == null || permission.isEmpty() || sender.hasPermission(permission);
            if(!visible) {
                continue;
            }

            String usage = command.getUsage();
            // The :prefix: placeholder is stripped and the result trimmed, so the line template
            // gets the bare syntax. A null usage or description becomes empty text.
            usage = usage == null ? "" : usage.replace(":prefix:", "").trim();

            String description = command.getDescription();
            description = description == null ? "" : description;

            // A null permission is shown as "-", while an empty one is inserted as empty text.
            String line = lineTemplate
                    .replace("%COMMAND%", commandName)
                    .replace("%USAGE%", usage)
                    .replace("%DESCRIPTION%", description)
                    .replace("%PERMISSION%", permission == null ? "-" : permission);

            builder.append("\n").append(line);
        }

        builder.append("\n").append(LanguagePath.COMMANDS_HELP_FOOTER.getText());
        // The admin hint is added only for senders who could see everything but did not ask for
        // it, and only when a help-all permission is actually configured.
        if(!showAll && canSeeAll && allPermission != null && !allPermission.isEmpty()) {
            builder.append("\n").append(LanguagePath.COMMANDS_HELP_ADMIN_HINT.getText());
        }

        new Msg(sender, builder.toString())
                .translateAlternateColorCodes()
                .send();
        return true;
    }

    /**
     * Any argument containing a hyphen is treated as a UUID, and null is returned if it does not
     * parse. Otherwise an exact online name match is preferred, and failing that Bukkit's
     * offline-player lookup by name supplies the UUID. The caller then checks whether that UUID
     * has a stored record.
     */
    private UUID resolveTarget(String arg) {
        if(arg.contains("-")) {
            try {
                return UUID.fromString(arg);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        Player online = Bukkit.getPlayerExact(arg);
        if(online != null) {
            return online.getUniqueId();
        }

        return Bukkit.getOfflinePlayer(arg).getUniqueId();
    }
}
