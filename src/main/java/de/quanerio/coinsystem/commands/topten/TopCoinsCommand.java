/*
 * Lists the richest players as a chat message for a player who runs the command. It takes the
 * ranking from the leaderboard cache when the cache holds entries, and otherwise queries CoinApi
 * directly. Each player is turned into one line from a language-file template. The finished block
 * is then inserted into a multi-line frame text from the language file. Console senders and a
 * disconnected database stop the command before any lookup happens.
 */
package de.quanerio.coinsystem.commands.topten;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.utils.cache.CoinPlayer;
import de.quanerio.coinsystem.utils.cache.LeaderboardCache;
import de.quanerio.coinsystem.utils.language.LanguagePath;
import de.quanerio.coinsystem.utils.messages.Msg;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.defaults.BukkitCommand;
import org.jetbrains.annotations.NotNull;

public class TopCoinsCommand extends BukkitCommand {
    public TopCoinsCommand() {
        super(CoinSystem.getCommandFileConfig().get("commands.top_coins.command"));
        this.setDescription(CoinSystem.getCommandFileConfig().get("commands.top_coins.description"));
        this.setPermission(CoinSystem.getCommandFileConfig().get("commands.top_coins.permission"));
        this.setAliases(CoinSystem.getCommandFileConfig().get("commands.top_coins.aliases"));
        this.setUsage(CoinSystem.getCommandFileConfig().get("commands.top_coins.usage"));
    }


    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
        if(!testPermission(sender)) return true;

        // Only the console is turned away here, so every other kind of sender goes on to the
        // lookup.
        if(sender instanceof ConsoleCommandSender) {
            sender.sendMessage("Only for players.");
            return true;
        }

        if(!CoinSystem.getDatabaseManager().isConnected()) {
            new Msg(sender, LanguagePath.GENERAL_DATABASE_NOT_CONNECTED).translateAlternateColorCodes().send();
            return true;
        }

        // The number of entries defaults to 10 when the setting is missing.
        int topTenSize = CoinSystem.getFileConfig().getOrElse("settings.command_top_coins.size", 10);
        String topTenUsersSchematic = CoinSystem.getLanguageFileConfig().getOrElse(LanguagePath.COMMANDS_TOP_COINS_USERS_SCHEMATIC_TEXT.getPath(), "Nothing found, check language file.");

        // Use cached leaderboard if available
        LeaderboardCache leaderboard = CoinSystem.getLeaderboardCache();
        List<CoinPlayer> topCoinPlayers;
        
        // The cache is used only when it exists and holds at least one entry, so an empty cache
        // never produces an empty list while the database has data.
        if (leaderboard != null && !leaderboard.isEmpty()) {
            topCoinPlayers = leaderboard.getTop(topTenSize);
        } else {
            // Fallback to direct query
            topCoinPlayers = CoinApi.getTopCoinPlayers(topTenSize);
        }

        // Either source may return null or an empty list, and both cases give the "no entries"
        // message.
        if(topCoinPlayers == null || topCoinPlayers.isEmpty()) {
            new Msg(sender, LanguagePath.COMMANDS_TOP_COINS_NO_ENTRIES).translateAlternateColorCodes().send();
            return true;
        }
        StringBuilder stringBuilder = new StringBuilder();
        int place = 1;
        int size = topCoinPlayers.size();
        // Each player becomes one line, with places counted from 1 in list order. For example,
        // three players give lines for places 1, 2 and 3, joined by two newlines with none after
        // the last line.
        for(CoinPlayer topCoinPlayer : topCoinPlayers) {
            double balance = topCoinPlayer.getCoinPlayerBalance();

            // %COINS% and %COINS_FORMATTED% both receive the same formatted value, and replacing
            // %COINS% first leaves %COINS_FORMATTED% untouched because it has no "%" directly
            // after COINS.
            String text = topTenUsersSchematic.replace("%PLACE%", "" + place)
                .replace("%PLAYER_NAME%", topCoinPlayer.getName())
                .replace("%UUID%", topCoinPlayer.getUuid())
                .replace("%COINS%", CoinApi.formatCurrency(balance))
                .replace("%COINS_FORMATTED%", CoinApi.formatCurrency(balance));

            stringBuilder.append(text);
            if(place != size) stringBuilder.append("\n");
            place++;
        }

        ArrayList<String> tempText = CoinSystem.getLanguageFileConfig().getOrElse(LanguagePath.COMMANDS_TOP_COINS_TEXT.getPath(), new ArrayList<>());
        int tempTextSize = tempText.size();
        // An empty or missing frame list would produce a blank message, so a fixed error text is
        // sent instead.
        if(tempTextSize == 0) {
            new Msg(sender, ":prefix: &cError, no text found for topcoins command.").translateAlternateColorCodes().send();
            return true;
        }

        int topTextIndex = 1;
        StringBuilder finalTextBuilder = new StringBuilder();

        // Every frame line replaces %TOP_COIN_USERS% with the whole ranking block, and lines
        // without the placeholder pass through as they are.
        for(String topText : tempText) {
            finalTextBuilder.append(topText.replace("%TOP_COIN_USERS%", stringBuilder));
            if(topTextIndex != tempTextSize) finalTextBuilder.append("\n");
            topTextIndex++;
        }

        new Msg(sender, finalTextBuilder.toString()).translateAlternateColorCodes().send();

        return false;
    }
}
