/*
 * Implements the bank command, which lets a player see their bank account balance and move coins
 * between their own balance and that account. The constructor reads the label, permission, aliases
 * and usage from the command config. execute then runs a fixed chain of guards before it looks at
 * the arguments: permission, database connection, player sender, bank feature enabled and account
 * present. Sub-command names come from subCommand, which both tab completion and execute call, so
 * the suggested words and the accepted words always match. Transfers go through CoinApi, and each
 * TransferResult is mapped to a language message.
 */
package de.quanerio.coinsystem.commands.bank;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.accounts.Account;
import de.quanerio.coinsystem.api.accounts.AccountType;
import de.quanerio.coinsystem.api.enums.TransferResult;
import de.quanerio.coinsystem.utils.accounts.AccountRepository;
import de.quanerio.coinsystem.utils.language.LanguagePath;
import de.quanerio.coinsystem.utils.messages.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;

import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class BankCommand extends BukkitCommand {

    /**
     * Suggests sub-command names only for the first argument, matching by prefix and ignoring case
     * with Locale.ROOT. For example, typing "DE" offers "deposit" when that name is not
     * overridden. Any later argument gets an empty list.
     */
    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
        List<String> list = new ArrayList<>();
        if (args.length == 1) {
            for (String sub : new String[]{subCommand("deposit"), subCommand("withdraw")}) {
                if (sub.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT))) {
                    list.add(sub);
                }
            }
        }

        return list;
    }

    /**
     * Every property comes from commands.bank.* in the command config, and the permission set here
     * is the one testPermission checks in execute.
     */
    public BankCommand() {
        super(CoinSystem.getCommandFileConfig().get("commands.bank.command"));

        setDescription(CoinSystem.getCommandFileConfig().get("commands.bank.description"));
        setPermission(CoinSystem.getCommandFileConfig().get("commands.bank.permission"));
        setAliases(CoinSystem.getCommandFileConfig().get("commands.bank.aliases"));
        setUsage(CoinSystem.getCommandFileConfig().get("commands.bank.usage"));
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
        if (!testPermission(sender)) return true;

        // Checked before any account lookup, since resolving the bank account and transferring
        // both go through the database layer.
        if (!CoinSystem.getDatabaseManager().isConnected()) {
            new Msg(sender, LanguagePath.GENERAL_DATABASE_NOT_CONNECTED)
                    .translateAlternateColorCodes()
                    .send();
            return true;
        }

        // Console and other non-player senders only get the usage text, because the bank account
        // and the transfers are keyed to a player UUID.
        if (!(sender instanceof Player player)) {
            sendUsage(sender);
            return true;
        }

        // The feature switch counts as enabled when the setting is missing.
        if (!CoinSystem.getFileConfig().getOrElse("settings.accounts.bank.enabled", true)) {
            new Msg(sender, LanguagePath.COMMANDS_BANK_FAILED_DISABLED)
                    .translateAlternateColorCodes()
                    .send();
            return true;
        }

        Account bank = resolveBankAccount(player);
        if (bank == null) {
            new Msg(sender, LanguagePath.COMMANDS_BANK_FAILED_NO_ACCOUNT)
                    .translateAlternateColorCodes()
                    .send();
            return true;
        }

        // With no arguments the command only reports the bank balance and moves nothing.
        if (args.length == 0) {
            double balance = bank.getBalance();
            new Msg(sender, LanguagePath.COMMANDS_BANK_BALANCE)
                    .translateAlternateColorCodes()
                    .replace(":balance:", CoinApi.formatCurrency(balance))
                    .currency(balance)
                    .send();
            return true;
        }

        // Anything other than a sub-command plus an amount, such as "deposit" alone or three
        // words, falls back to the usage text.
        if (args.length != 2) {
            sendUsage(sender);
            return true;
        }

        OptionalDouble parsed = CoinApi.parseAmount(args[1]);
        // Unparseable, zero and negative amounts are rejected here, so the transfer calls below
        // only ever see a positive amount; "-5" and "0" both end in the usage text.
        if (parsed.isEmpty() || parsed.getAsDouble() <= 0) {
            sendUsage(sender);
            return true;
        }
        double amount = parsed.getAsDouble();

        // Deposit moves coins from the player's UUID-keyed balance into the bank account.
        // LIMIT_REACHED gets its own message showing the configured maximum, and every other
        // non-success result is reported as the player's balance being too low.
        if (args[0].equalsIgnoreCase(subCommand("deposit"))) {
            TransferResult result = CoinApi.transferToAccount(player.getUniqueId().toString(), bank.getAccountId(), amount);
            if (result == TransferResult.LIMIT_REACHED) {
                new Msg(sender, LanguagePath.COMMANDS_BANK_FAILED_LIMIT_REACHED)
                        .translateAlternateColorCodes()
                        .replace(":coins:", CoinApi.formatCurrency(amount))
                        .replace(":limit:", CoinApi.formatCurrency(CoinApi.getMaxAccountBalance()))
                        .currency(CoinApi.getMaxAccountBalance())
                        .send();
                return true;
            }
            if (result != TransferResult.SUCCESS) {
                new Msg(sender, LanguagePath.COMMANDS_BANK_FAILED_BALANCE_TO_LOW)
                        .translateAlternateColorCodes()
                        .replace(":coins:", CoinApi.formatCurrency(amount))
                        .send();
                return true;
            }
            // The balance shown is read from the bank account after the transfer has returned.
            new Msg(sender, LanguagePath.COMMANDS_BANK_DEPOSIT_SUCCESS)
                    .translateAlternateColorCodes()
                    .replace(":coins:", CoinApi.formatCurrency(amount))
                    .replace(":balance:", CoinApi.formatCurrency(bank.getBalance()))
                    .currency(amount)
                    .send();
            return true;
        }

        // Withdraw moves coins the other way, and any failure result is reported as the bank
        // balance being too low.
        if (args[0].equalsIgnoreCase(subCommand("withdraw"))) {
            TransferResult result = CoinApi.transferFromAccount(bank.getAccountId(), player.getUniqueId().toString(), amount);
            if (result != TransferResult.SUCCESS) {
                new Msg(sender, LanguagePath.COMMANDS_BANK_FAILED_BANK_BALANCE_TO_LOW)
                        .translateAlternateColorCodes()
                        .replace(":coins:", CoinApi.formatCurrency(amount))
                        .send();
                return true;
            }
            new Msg(sender, LanguagePath.COMMANDS_BANK_WITHDRAW_SUCCESS)
                    .translateAlternateColorCodes()
                    .replace(":coins:", CoinApi.formatCurrency(amount))
                    .replace(":balance:", CoinApi.formatCurrency(bank.getBalance()))
                    .currency(amount)
                    .send();
            return true;
        }

        // An unknown first argument, such as a misspelled sub-command, shows the usage.
        sendUsage(sender);
        return true;
    }

    /**
     * When auto_create is on, which is the default, the account is fetched or created. Otherwise
     * only an existing BANK account owned by the player's UUID string is returned, and null means
     * the player has none, which execute reports as a missing account.
     */
    private Account resolveBankAccount(Player player) {
        if (CoinSystem.getFileConfig().getOrElse("settings.accounts.bank.auto_create", true)) {
            return CoinApi.getOrCreateBankAccount(player.getUniqueId());
        }
        return AccountRepository.findByOwnerRef(AccountType.BANK, player.getUniqueId().toString())
                .orElse(null);
    }

    private void sendUsage(CommandSender sender) {
        new Msg(sender, getUsage())
                .translateAlternateColorCodes()
                .send();
    }

    /**
     * Looks up the configured word for a sub-command and falls back to the internal name, so
     * subCommand("withdraw") yields "withdraw" when commands.bank.sub_commands.withdraw.command is
     * unset.
     */
    private String subCommand(String name) {
        return CoinSystem.getCommandFileConfig().getOrElse("commands.bank.sub_commands." + name + ".command", name);
    }
}
