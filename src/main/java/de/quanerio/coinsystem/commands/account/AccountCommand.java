/*
 * Runs the admin account command for server, bank and group accounts, and offers tab completion
 * for it. execute checks permission and the database connection, then compares the first argument,
 * ignoring case, against sub-command names read from the command config, and hands off to one
 * handler per action. The info, deposit, withdraw and delete handlers find their target through
 * resolveAccount, which tries an account name first and then a player's bank account. Every path
 * returns true, so Bukkit never prints its own usage line; wrong input gets the configured usage
 * message instead.
 */
package de.quanerio.coinsystem.commands.account;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.accounts.Account;
import de.quanerio.coinsystem.api.accounts.AccountType;
import de.quanerio.coinsystem.utils.CommandPermissions;
import de.quanerio.coinsystem.utils.inventories.account.AccountInfoInventory;
import de.quanerio.coinsystem.utils.inventories.account.AccountInfoInventoryListener;
import de.quanerio.coinsystem.utils.language.LanguagePath;
import de.quanerio.coinsystem.utils.messages.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class AccountCommand extends BukkitCommand {

    @NotNull
    @Override
    public List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
        List<String> list = new ArrayList<>();

        // The first argument completes against the configured sub-command names by
        // case-insensitive prefix, so "de" offers both deposit and delete under their default
        // names.
        if(args.length == 1) {
            for(String sub : new String[]{subCommand("create"), subCommand("info"), subCommand("list"), subCommand("deposit"), subCommand("withdraw"), subCommand("delete")}) {
                if(sub.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT))) list.add(sub);
            }
        } else if((args.length == 3 && args[0].equalsIgnoreCase(subCommand("create"))) || (args.length == 2 && args[0].equalsIgnoreCase(subCommand("list")))) {
            // The type is the last argument typed: index 2 for "create <name> <type>" and index 1
            // for "list <type>"; "list b" offers BANK.
            int typeIndex = args.length - 1;
            for(AccountType type : new AccountType[]{AccountType.SERVER, AccountType.BANK, AccountType.GROUP}) {
                if(type.name().toLowerCase(Locale.ROOT).startsWith(args[typeIndex].toLowerCase(Locale.ROOT))) list.add(type.name());
            }
        }

        return list;
    }

    public AccountCommand() {
        super(CoinSystem.getCommandFileConfig().get("commands.account.command"));
        setDescription(CoinSystem.getCommandFileConfig().get("commands.account.description"));
        setPermission(CommandPermissions.required("commands.account.permission", "system.commands.account.admin"));
        setAliases(CoinSystem.getCommandFileConfig().get("commands.account.aliases"));
        setUsage(CoinSystem.getCommandFileConfig().get("commands.account.usage"));
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
        // testPermission sends the permission message itself, so only the return is needed here.
        if(!testPermission(sender)) return true;

        // Checked before dispatch so no handler touches the database while it is disconnected.
        if(!CoinSystem.getDatabaseManager().isConnected()) {
            new Msg(sender, LanguagePath.GENERAL_DATABASE_NOT_CONNECTED)
                    .translateAlternateColorCodes()
                    .send();
            return true;
        }

        if(args.length == 0) {
            sendUsage(sender);
            return true;
        }

        String sub = args[0];
        if(sub.equalsIgnoreCase(subCommand("create"))) return handleCreate(sender, args);
        if(sub.equalsIgnoreCase(subCommand("info"))) return handleInfo(sender, args);
        if(sub.equalsIgnoreCase(subCommand("list"))) return handleList(sender, args);
        if(sub.equalsIgnoreCase(subCommand("deposit"))) return handleBalanceChange(sender, args, true);
        if(sub.equalsIgnoreCase(subCommand("withdraw"))) return handleBalanceChange(sender, args, false);
        if(sub.equalsIgnoreCase(subCommand("delete"))) return handleDelete(sender, args);

        // An unknown first argument gets the usage text instead of an error.
        sendUsage(sender);
        return true;
    }

    /**
     * Expects "create <name> <type> [owner]"; arguments after the owner are ignored.
     */
    private boolean handleCreate(CommandSender sender, String[] args) {
        if(args.length < 3) {
            sendUsage(sender);
            return true;
        }

        AccountType type = AccountType.fromString(args[2]);
        // fromString gives null for an unknown type; PLAYER accounts cannot be created here
        // either.
        if(type == null || type == AccountType.PLAYER) {
            new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_FAILED_INVALID_TYPE)
                    .translateAlternateColorCodes()
                    .replace(":type:", args[2])
                    .send();
            return true;
        }

        String name = args[1];
        String ownerRef = args.length >= 4 ? args[3] : null;
        Optional<Account> account = CoinApi.createAccount(type, name, ownerRef);
        // An empty result is always reported as "already exists", whatever made creation fail.
        if(account.isEmpty()) {
            new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_FAILED_ALREADY_EXISTS)
                    .translateAlternateColorCodes()
                    .replace(":name:", name)
                    .send();
            return true;
        }

        new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_CREATED)
                .translateAlternateColorCodes()
                .replace(":name:", account.get().getName())
                .replace(":type:", account.get().getType().name())
                .send();
        return true;
    }

    private boolean handleInfo(CommandSender sender, String[] args) {
        if(args.length < 2) {
            sendUsage(sender);
            return true;
        }

        Optional<Account> account = resolveAccount(args[1]);
        if(account.isEmpty()) {
            new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_FAILED_NOT_FOUND)
                    .translateAlternateColorCodes()
                    .replace(":name:", args[1])
                    .send();
            return true;
        }

        Account found = account.get();
        // Players get the inventory view, and the listener is told it is open; console senders get
        // the text message below.
        if(sender instanceof Player player) {
            AccountInfoInventory inventory = new AccountInfoInventory(found, displayName(found), ownerLabel(found));
            inventory.openInventory(player);
            AccountInfoInventoryListener.markOpen(player);
            return true;
        }

        // The balance is read once so the placeholder and currency() show the same value.
        double balance = found.getBalance();
        new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_INFO)
                .translateAlternateColorCodes()
                .replace(":name:", displayName(found))
                .replace(":type:", found.getType().name())
                .replace(":owner:", ownerLabel(found))
                .replace(":account_id:", found.getAccountId().toString())
                .replace(":balance:", CoinApi.formatCurrency(balance))
                .currency(balance)
                .send();
        return true;
    }

    /**
     * PLAYER accounts look up the current name by account id and fall back to the stored name; for
     * other types a blank owner shows "-", BANK treats the owner as a player UUID string and falls
     * back to it raw, and SERVER or GROUP show the owner as stored.
     */
    private String ownerLabel(Account account) {
        if(account.getType() == AccountType.PLAYER) {
            String name = CoinApi.getCurrentPlayerName(account.getAccountId().toString());
            return (name == null || name.trim().isEmpty()) ? account.getName() : name;
        }
        if(account.getOwnerRef() == null || account.getOwnerRef().trim().isEmpty()) return "-";
        if(account.getType() == AccountType.BANK) {
            String name = CoinApi.getCurrentPlayerName(account.getOwnerRef());
            return (name == null || name.trim().isEmpty()) ? account.getOwnerRef() : name;
        }
        return account.getOwnerRef();
    }

    private boolean handleList(CommandSender sender, String[] args) {
        List<Account> accounts = new ArrayList<>();
        // A type argument filters to that type; PLAYER and unknown types are rejected as in
        // create.
        if(args.length >= 2) {
            AccountType type = AccountType.fromString(args[1]);
            if(type == null || type == AccountType.PLAYER) {
                new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_FAILED_INVALID_TYPE)
                        .translateAlternateColorCodes()
                        .replace(":type:", args[1])
                        .send();
                return true;
            }
            accounts.addAll(CoinApi.getAccounts(type));
        } else {
            // With no filter, the three non-player types are joined in this order, so PLAYER
            // accounts never appear in this list.
            accounts.addAll(CoinApi.getAccounts(AccountType.SERVER));
            accounts.addAll(CoinApi.getAccounts(AccountType.BANK));
            accounts.addAll(CoinApi.getAccounts(AccountType.GROUP));
        }

        if(accounts.isEmpty()) {
            new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_LIST_EMPTY)
                    .translateAlternateColorCodes()
                    .send();
            return true;
        }

        new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_LIST_HEADER)
                .translateAlternateColorCodes()
                .replace(":count:", String.valueOf(accounts.size()))
                .send();

        for(Account account : accounts) {
            new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_LIST_ROW)
                    .translateAlternateColorCodes()
                    .replace(":name:", displayName(account))
                    .replace(":type:", account.getType().name())
                    .replace(":balance:", CoinApi.formatCurrency(account.getBalance()))
                    .send();
        }

        return true;
    }

    /**
     * Expects "<deposit|withdraw> <account> <amount>"; the flag chooses the branch.
     */
    private boolean handleBalanceChange(CommandSender sender, String[] args, boolean deposit) {
        if(args.length < 3) {
            sendUsage(sender);
            return true;
        }

        Optional<Account> account = resolveAccount(args[1]);
        if(account.isEmpty()) {
            new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_FAILED_NOT_FOUND)
                    .translateAlternateColorCodes()
                    .replace(":name:", args[1])
                    .send();
            return true;
        }

        OptionalDouble amountParsed = CoinApi.parseAmount(args[2]);
        // An unparseable amount, zero or a negative amount shows the usage text.
        if(amountParsed.isEmpty() || amountParsed.getAsDouble() <= 0) {
            sendUsage(sender);
            return true;
        }

        double amount = amountParsed.getAsDouble();
        // Tags the change with the sender: a sender named Alex gives "admin:Alex".
        String context = "admin:" + sender.getName();
        if(deposit) {
            // A false result is reported as hitting the maximum balance, shown from
            // getMaxAccountBalance.
            if(!account.get().deposit(amount, context)) {
                new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_FAILED_LIMIT_REACHED)
                        .translateAlternateColorCodes()
                        .replace(":name:", account.get().getName())
                        .replace(":coins:", CoinApi.formatCurrency(amount))
                        .replace(":limit:", CoinApi.formatCurrency(CoinApi.getMaxAccountBalance()))
                        .currency(CoinApi.getMaxAccountBalance())
                        .send();
                return true;
            }
            new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_DEPOSIT_SUCCESS)
                    .translateAlternateColorCodes()
                    .replace(":name:", account.get().getName())
                    .replace(":coins:", CoinApi.formatCurrency(amount))
                    .currency(amount)
                    .send();
            return true;
        }

        // A false result here is reported as a balance too low for the amount.
        if(!account.get().withdraw(amount, context)) {
            new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_FAILED_BALANCE_TO_LOW)
                    .translateAlternateColorCodes()
                    .replace(":name:", account.get().getName())
                    .replace(":coins:", CoinApi.formatCurrency(amount))
                    .send();
            return true;
        }

        new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_WITHDRAW_SUCCESS)
                .translateAlternateColorCodes()
                .replace(":name:", account.get().getName())
                .replace(":coins:", CoinApi.formatCurrency(amount))
                .currency(amount)
                .send();
        return true;
    }

    private boolean handleDelete(CommandSender sender, String[] args) {
        if(args.length < 2) {
            sendUsage(sender);
            return true;
        }

        Optional<Account> account = resolveAccount(args[1]);
        if(account.isEmpty()) {
            new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_FAILED_NOT_FOUND)
                    .translateAlternateColorCodes()
                    .replace(":name:", args[1])
                    .send();
            return true;
        }

        // A false result is always reported as the account not being empty.
        if(!CoinApi.deleteAccount(account.get().getAccountId())) {
            new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_FAILED_DELETE_NOT_EMPTY)
                    .translateAlternateColorCodes()
                    .replace(":name:", account.get().getName())
                    .send();
            return true;
        }

        new Msg(sender, LanguagePath.COMMANDS_ACCOUNT_DELETED)
                .translateAlternateColorCodes()
                .replace(":name:", account.get().getName())
                .send();
        return true;
    }

    /**
     * An exact account name wins first, so an account literally named "bank:Steve" shadows Steve's
     * bank. Otherwise a "bank:" prefix, in any case, is stripped, and the rest is read as a
     * player; "BANK:Steve" and plain "Steve" both reach Steve's bank account.
     */
    private Optional<Account> resolveAccount(String input) {
        Optional<Account> byName = CoinApi.getAccountByName(input);
        if(byName.isPresent()) return byName;

        String playerArg = input.regionMatches(true, 0, "bank:", 0, 5) ? input.substring(5) : input;
        UUID playerUuid = resolvePlayerUuid(playerArg);
        return playerUuid == null ? Optional.empty() : CoinApi.getBankAccount(playerUuid);
    }

    private UUID resolvePlayerUuid(String arg) {
        // Input with a dash is only ever read as a UUID; a malformed one gives null, and the
        // account is then reported as not found.
        if(arg.contains("-")) {
            try {
                return UUID.fromString(arg);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        Player online = Bukkit.getPlayerExact(arg);
        if(online != null) return online.getUniqueId();
        // Bukkit returns an OfflinePlayer even for a name that never joined, so an unknown name
        // still yields a UUID and the bank lookup decides.
        return Bukkit.getOfflinePlayer(arg).getUniqueId();
    }

    /**
     * Bank accounts whose owner name resolves show as "bank:<owner>", the same form resolveAccount
     * accepts, so a name seen in list or info can be typed back; otherwise the stored name is
     * shown.
     */
    private String displayName(Account account) {
        if(account.getType() == AccountType.BANK && account.getOwnerRef() != null) {
            String owner = CoinApi.getCurrentPlayerName(account.getOwnerRef());
            if(owner != null && !owner.trim().isEmpty()) return "bank:" + owner;
        }
        return account.getName();
    }

    private void sendUsage(CommandSender sender) {
        new Msg(sender, this.getUsage()).translateAlternateColorCodes().send();
    }

    /**
     * Reads the configured name on each call and falls back to the key itself, so renaming a
     * sub-command in the config changes both dispatch and tab completion.
     */
    private String subCommand(String name) {
        return CoinSystem.getCommandFileConfig().getOrElse("commands.account.sub_commands." + name + ".command", name);
    }

}
