/*
 * Registers a configurable Bukkit command that manages this server's place in a Redis-backed
 * network. It can show a paged status view, switch the local channel at once, or ask the network
 * sync layer for a transport to another channel. The command name, description, permission,
 * aliases, usage and each sub-command word come from the command file config, so the words players
 * type depend on that config. Execution checks permission first, then requires network mode with a
 * running Redis manager before any sub-command is parsed.
 */
package de.quanerio.coinsystem.commands.network;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.utils.language.LanguagePath;
import de.quanerio.coinsystem.utils.messages.Msg;
import de.quanerio.coinsystem.utils.network.RedisManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;
import org.jetbrains.annotations.NotNull;

/**
 * Network management command.
 *
 * <p>Sub-commands (read from {@code commands.network.sub_commands.<key>.command}):
 * <ul>
 *   <li>{@code status} / {@code status <page>} — requests the network status page.</li>
 *   <li>{@code change <channel>} — switches this server to another channel.</li>
 *   <li>{@code transport <channel>} — requests a transport to the given channel.</li>
 * </ul>
 */
public class NetworkCommand extends BukkitCommand {

    /**
     * Channel names are one or more letters, digits, underscores, dots, colons or hyphens;
     * String.matches requires the whole string to match, so "lobby 1" fails because of the space.
     */
    private static final String VALID_CHANNEL = "[A-Za-z0-9_.:-]+";

    public NetworkCommand() {
        super(CoinSystem.getCommandFileConfig().get("commands.network.command"));

        setDescription(CoinSystem.getCommandFileConfig().get("commands.network.description"));
        setPermission(CoinSystem.getCommandFileConfig().get("commands.network.permission"));
        setAliases(CoinSystem.getCommandFileConfig().get("commands.network.aliases"));
        setUsage(CoinSystem.getCommandFileConfig().get("commands.network.usage"));
    }

    /**
     * Builds the config key for one sub-command and falls back to def when it is missing, so
     * completion and execution always compare against the same words.
     */
    private String sub(String key, String def) {
        return CoinSystem.getCommandFileConfig().getOrElse(
                "commands.network.sub_commands." + key + ".command", def);
    }

    @NotNull
    @Override
    public List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
        List<String> list = new ArrayList<>();

        // Only the first argument is completed, using a case-insensitive prefix test, so an empty
        // first argument offers all three sub-command words.
        if (args.length == 1) {
            for (String s : Arrays.asList(sub("status", "status"),
                    sub("change", "change"),
                    sub("transport", "transport"))) {
                if (s.toLowerCase().startsWith(args[0].toLowerCase())) {
                    list.add(s);
                }
            }
        }

        return list;
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
        if (!testPermission(sender)) return true;

        // Only available while network mode is on and Redis is running.
        if (!CoinSystem.isNetworkMode() || CoinSystem.getRedisManager() == null
                || !CoinSystem.getRedisManager().isRunning()) {
            new Msg(sender, LanguagePath.COMMANDS_NETWORK_NOT_ACTIVE).translateAlternateColorCodes().send();
            return true;
        }
        // Read only after the null and running checks above, so redis is non-null for the rest of
        // the method.
        RedisManager redis = CoinSystem.getRedisManager();

        String statusSub = sub("status", "status");
        String changeSub = sub("change", "change");
        String transportSub = sub("transport", "transport");

        if (args.length == 0) {
            new Msg(sender, getUsage()).translateAlternateColorCodes().send();
            return true;
        }

        // Status takes one or two arguments. A page that fails to parse silently stays 1, e.g.
        // "status abc" requests page 1, while zero or negative numbers are passed on unchanged.
        if (args[0].equalsIgnoreCase(statusSub) && (args.length == 1 || args.length == 2)) {
            int page = 1;
            if (args.length == 2) {
                try { page = Integer.parseInt(args[1].trim()); } catch (NumberFormatException ignored) {}
            }
            CoinSystem.getNetworkSync().requestStatus(sender, page);
            return true;
        }

        // Change and transport share validation: the trimmed channel must match VALID_CHANNEL and
        // differ from the current channel. The comparison is case-sensitive, so "change Main"
        // while on "main" is not treated as the same channel.
        if (args.length == 2 && (args[0].equalsIgnoreCase(changeSub)
                || args[0].equalsIgnoreCase(transportSub))) {
            String newChannel = args[1].trim();
            if (newChannel.isEmpty() || !newChannel.matches(VALID_CHANNEL)) {
                new Msg(sender, LanguagePath.COMMANDS_NETWORK_INVALID_CHANNEL).translateAlternateColorCodes().send();
                return true;
            }
            if (newChannel.equals(redis.getChannel())) {
                new Msg(sender, LanguagePath.COMMANDS_NETWORK_SAME_CHANNEL).translateAlternateColorCodes()
                        .replace(":channel:", newChannel).send();
                return true;
            }

            if (args[0].equalsIgnoreCase(transportSub)) {
                CoinSystem.getNetworkSync().requestTransport(sender, newChannel);
            } else {
                // Instant switch: apply on this server, then tell the operator.
                CoinSystem.applyChannelSwitch(newChannel);
                new Msg(sender, LanguagePath.COMMANDS_NETWORK_CHANGE_SUCCESS)
                        .translateAlternateColorCodes().replace(":channel:", newChannel).send();
            }
            return true;
        }

        // Reached for unknown sub-commands or wrong argument counts, e.g. "change" without a
        // channel or "status 1 2".
        new Msg(sender, getUsage()).translateAlternateColorCodes().send();
        return true;
    }
}
