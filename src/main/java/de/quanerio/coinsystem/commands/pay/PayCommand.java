/*
 * Handles the configurable pay command, letting a player or the console send coins to a target
 * given as an online name, an offline name or a UUID. Execution validates in a fixed order:
 * permission, database connection, argument count, amount parsing, positive amount, optional coin
 * limit, target resolution, then self-payment. Console payments credit the target directly without
 * tax. Player payments compute tax, check the balance, may stop at a two-step confirmation preview
 * backed by TaxConfirmations, then run a taxed transfer through CoinApi. On success the command
 * sends feedback, fires PlayerPayPlayerEvent, optionally writes a transaction log, and then either
 * notifies an online target or queues an offline notice and reports to network sync.
 */
package de.quanerio.coinsystem.commands.pay;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.TaxedTransferResult;
import de.quanerio.coinsystem.api.enums.TransactionType;
import de.quanerio.coinsystem.api.enums.TransferResult;
import de.quanerio.coinsystem.api.listeners.PlayerPayPlayerEvent;
import de.quanerio.coinsystem.api.logs.ledger.LedgerReason;
import de.quanerio.coinsystem.api.logs.transactions.TransactionLog;
import de.quanerio.coinsystem.utils.WorldFilter;
import de.quanerio.coinsystem.utils.cache.CoinPlayer;
import de.quanerio.coinsystem.utils.language.LanguagePath;
import de.quanerio.coinsystem.utils.messages.Msg;
import de.quanerio.coinsystem.utils.offline.OfflinePaymentQueue;
import de.quanerio.coinsystem.utils.taxes.TaxConfirmations;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class PayCommand extends BukkitCommand {

    /**
     * Sent before and after the tax preview as a separator; after colour translation it holds only
     * a colour code and no text.
     */
    private static final String SPACER_LINE = "&c";

    @NotNull
    @Override
    public List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {

        List<String> list = new ArrayList<>();
        if (args.length == 1) {
            // Completes only the target argument, from online players whose names start with the
            // typed text regardless of case; offline names and UUIDs are not suggested.
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    list.add(online.getName());
                }
            }
        }
        return list;
    }

    public PayCommand() {
        super(CoinSystem.getCommandFileConfig().get("commands.pay.command"));

        setDescription(CoinSystem.getCommandFileConfig().get("commands.pay.description"));
        setPermission(CoinSystem.getCommandFileConfig().get("commands.pay.permission"));
        setAliases(CoinSystem.getCommandFileConfig().get("commands.pay.aliases"));
        setUsage(CoinSystem.getCommandFileConfig().get("commands.pay.usage"));
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
        if (!testPermission(sender)) return true;

        if (!CoinSystem.getDatabaseManager().isConnected()) {
            new Msg(sender, LanguagePath.GENERAL_DATABASE_NOT_CONNECTED)
                    .translateAlternateColorCodes()
                    .send();
            return true;
        }
        // A wrong argument count returns false, while every other exit in this method returns
        // true; Bukkit treats false as a failed usage.
        if (args.length != 2) {
            new Msg(sender, getUsage()).translateAlternateColorCodes().send();
            return false;
        }
        // An amount that parseAmount cannot read gives an empty result, which re-shows usage
        // rather than an amount error.
        OptionalDouble parsedCoins = CoinApi.parseAmount(args[1]);
        if (!parsedCoins.isPresent()) {
            new Msg(sender, getUsage()).translateAlternateColorCodes().send();
            return true;
        }
        double coins = parsedCoins.getAsDouble();
        // Zero and negative amounts are rejected here, before any limit check or target lookup.
        if (coins <= 0) {
            new Msg(sender, LanguagePath.COMMANDS_PAY_FAILED_INPUT_TO_LOW).translateAlternateColorCodes()
                    .replace(":target_name:", args[0])
                    .replace(":coins:", CoinApi.formatCurrency(coins)).send();
            return true;

        } else if (CoinSystem.getFileConfig().getOrElse("settings.command_coin_limit.limit", 0)
                .compareTo(0) > 0) {
            // Without a bypass permission the limit applies to every sender.
            String bypassPermission = CoinSystem.getFileConfig().getOrElse("settings.command_coin_limit.bypass_permission", "");
            // This check runs only when the configured limit is above 0, so 0 disables it. A
            // sender is held to the limit unless a non-empty bypass permission is configured and
            // they hold it. With limit 1000 and no bypass, 1500 coins is refused, but exactly 1000
            // passes because the comparison is strictly greater.
            if ((bypassPermission == null || bypassPermission.isEmpty() || !sender.hasPermission(bypassPermission))
                    && coins > CoinSystem.getFileConfig()
                    .getOrElse("settings.command_coin_limit.limit", 0)) {
                new Msg(sender, LanguagePath.COMMANDS_PAY_FAILED_COIN_LIMIT_REACHED).translateAlternateColorCodes()
                        .replace(":coin_limit:", CoinApi.formatCurrency(CoinSystem.getFileConfig().getOrElse("settings.command_coin_limit.limit", 0))).currency(CoinSystem.getFileConfig().getOrElse("settings.command_coin_limit.limit", 0)).send();
                return true;
            }
        }

        // Resolve the target UUID; offline targets are accepted too.
        UUID targetUuid = resolveTarget(args[0]);

        // Input was not a valid UUID.
        if (targetUuid == null) {
            // resolveTarget returns null only for a hyphenated argument that is not a valid UUID;
            // names always resolve to some UUID.
            new Msg(sender, LanguagePath.COMMANDS_PAY_FAILED_UUID_NOT_REGISTERED)
                    .translateAlternateColorCodes()
                    .replace(":player_name:", args[0])
                    .send();
            return true;
        }

        // The online lookup only supplies a display name. Offline targets are shown as the
        // argument was typed, which may be a raw UUID string.
        Player targetPlayer = Bukkit.getPlayer(targetUuid);
        String targetName = (targetPlayer != null)
                ? targetPlayer.getName()
                : args[0];

        // Paying yourself is not allowed.
        if (sender instanceof Player && ((Player) sender).getUniqueId().equals(targetUuid)) {
            new Msg(sender, LanguagePath.COMMANDS_PAY_FAILED_TARGET_CANNOT_BE_SENDER).translateAlternateColorCodes().send();
            return true;
        }

        // Console payments skip the tax and credit the target directly.
        if (!(sender instanceof Player)) {
            // The console credit uses the PAY_CONSOLE ledger reason, and a false result is
            // reported as an unregistered target. This path fires no event, writes no transaction
            // log and sends no notice to the target.
            boolean credited = CoinApi.creditPlayer(
                    targetUuid.toString(),
                    coins,
                    LedgerReason.PAY_CONSOLE,
                    "console"
            );
            if (!credited) {
                new Msg(sender, LanguagePath.COMMANDS_PAY_FAILED_UUID_NOT_REGISTERED)
                        .translateAlternateColorCodes()
                        .replace(":player_name:", args[0])
                        .send();
                return true;
            }
            new Msg(sender, LanguagePath.COMMANDS_PAY_SUCCESS).translateAlternateColorCodes()
                    .replace(":target_name:", targetName)
                    .replace(":coins:", CoinApi.formatCurrency(coins))
                    .currency(coins)
                    .send();
            return true;
        }

        Player player = (Player) sender;

        // Compute the tax first; exempt senders pay no tax.
        boolean taxExempt = isTaxExempt(player);
        // Tax is charged on top of the amount sent. If computeTax gives 5 for 100 coins, the
        // sender needs 105, and the target's credited amount comes from the transfer result.
        double tax = taxExempt ? 0D : CoinApi.computeTax(coins);
        double totalDue = coins + tax;

        double senderBefore = CoinApi.getBalance(player.getUniqueId().toString());
        // Early balance check against coins plus tax: a balance of 80 with totalDue 105 reports 25
        // missing. It runs before the preview, so someone who cannot pay gets the shortfall
        // message instead of a preview.
        if (senderBefore < totalDue) {
            new Msg(sender, LanguagePath.COMMANDS_PAY_FAILED_BALANCE_TO_LOW)
                    .translateAlternateColorCodes()
                    .replace(":missing_coins:", CoinApi.formatCurrency(totalDue - senderBefore))
                    .replace(":pay_coins:", CoinApi.formatCurrency(totalDue))
                    .send();
            return true;
        }

        // Two-step tax flow: if tax applies and confirmation is enabled, the first
        // /pay only shows a preview; repeating the same /pay before the timeout
        // performs the transfer.
        if (tax > 0D && isConfirmationEnabled()
                && !TaxConfirmations.claim(player.getUniqueId(), targetUuid, coins)) {
            // Reached when claim returns false: the preview is shown and nothing is transferred.
            // When claim returns true, the flow falls through to the transfer below.
            sendTaxPreview(player, commandLabel, args, targetUuid, targetName, coins, tax);
            return true;
        }

        // The sender pays coins plus tax.
        double targetBefore = CoinApi.getBalance(targetUuid.toString());

        // targetBefore, read just above, feeds the event. The exemption flag is passed so the
        // transfer applies the same tax rule used for the preview. The result carries the outcome,
        // the gross, net and tax amounts, and a transaction id.
        TaxedTransferResult taxedResult = CoinApi.transferTaxed(
                player.getUniqueId().toString(),
                targetUuid.toString(),
                coins,
                taxExempt
        );
        TransferResult result = taxedResult.getResult();
        // netCoins falls back to the requested amount on failure, but it is only read on the
        // success branch.
        double netCoins = taxedResult.isSuccess() ? taxedResult.getNetAmount() : coins;

        switch (result) {
            case SUCCESS:
                // Sender feedback. The taxed variant shows the breakdown so the
                // player can see exactly what left their wallet and what arrived.
                if (taxedResult.getTaxAmount() > 0D) {
                    // :coins: and :net: both receive the net amount, and :total: receives the
                    // gross amount that left the sender.
                    new Msg(sender, LanguagePath.COMMANDS_PAY_SUCCESS_TAXED).translateAlternateColorCodes()
                            .replace(":tax:", CoinApi.formatCurrency(taxedResult.getTaxAmount()))
                            .replace(":percent:", CoinApi.formatCurrency(getTaxPercent()))
                            .replace(":coins:", CoinApi.formatCurrency(netCoins))
                            .replace(":net:", CoinApi.formatCurrency(netCoins))
                            .replace(":total:", CoinApi.formatCurrency(taxedResult.getGrossAmount()))
                            .replace(":target_name:", targetName)
                            .currency(netCoins)
                            .send();
                } else {
                    new Msg(sender, LanguagePath.COMMANDS_PAY_SUCCESS).translateAlternateColorCodes()
                            .replace(":target_name:", targetName)
                            .replace(":coins:", CoinApi.formatCurrency(coins))
                            .currency(coins)
                            .send();
                }

                // Reuse CoinPlayer instances for the event and the transaction log.
                CoinPlayer payerPlayer = CoinApi.getOrCreateCoinPlayer(player.getUniqueId());
                // getOrCreateCoinPlayer also gives an offline target an object, and its name goes
                // into the log. The event reports sender after as senderBefore minus gross and
                // target after as targetBefore plus net: 200 and 50 with gross 105 and net 100
                // give 95 and 150.
                CoinPlayer receiverPlayer = CoinApi.getOrCreateCoinPlayer(targetUuid);

                // Fire the pay event with the balances before and after the payment.
                Bukkit.getPluginManager().callEvent(new PlayerPayPlayerEvent(
                        payerPlayer,
                        receiverPlayer,
                        TransactionType.ADD,
                        coins,
                        senderBefore,
                        senderBefore - taxedResult.getGrossAmount(),
                        targetBefore,
                        targetBefore + netCoins
                ));

                // Logging defaults to on when the setting is missing, and the log records the
                // requested coins, not the net amount.
                if (CoinSystem.getFileConfig().getOrElse("settings.logs.transactions", true)) {
                    new TransactionLog(player, targetUuid.toString(), receiverPlayer.getName(), coins).save();
                }

                // The target only sees the net amount they received.
                if (targetPlayer != null && targetPlayer.isOnline()) {
                    // This is the receiver's view, so :target_name: is filled with the payer's
                    // name.
                    new Msg(targetPlayer, LanguagePath.COMMANDS_PAY_TARGET_SUCCESS).translateAlternateColorCodes()
                            .replace(":target_name:", player.getName())
                            .replace(":coins:", CoinApi.formatCurrency(netCoins))
                            .currency(netCoins)
                            .send();
                } else {
                    // Target is offline — queue the payment notice and inform the network.
                    boolean queued = OfflinePaymentQueue.isEnabled()
                            && OfflinePaymentQueue.enqueue(taxedResult.getTxId(), targetUuid, player.getName(), netCoins);
                    // The transaction id goes to network sync only when the offline queue is
                    // enabled and enqueue succeeded; otherwise null is sent. Nothing is sent when
                    // network mode is off or the sync object is null.
                    if (CoinSystem.isNetworkMode() && CoinSystem.getNetworkSync() != null) {
                        CoinSystem.getNetworkSync().onPay(player.getName(), targetUuid, netCoins,
                                queued ? taxedResult.getTxId() : null);
                    }
                }
                break;

            // The shortfall is worked out again from the current balance: totalDue 105 with a
            // balance that has dropped to 90 reports 15 missing.
            case INSUFFICIENT_FUNDS:
                // The balance changed between the early check and the transfer, so the missing
                // amount is taken from the balance now.
                new Msg(sender, LanguagePath.COMMANDS_PAY_FAILED_BALANCE_TO_LOW)
                        .translateAlternateColorCodes()
                        .replace(":missing_coins:", CoinApi.formatCurrency(totalDue - CoinApi.getBalance(player.getUniqueId().toString())))
                        .replace(":pay_coins:", CoinApi.formatCurrency(totalDue))
                        .send();
                break;

            // The transfer can report this outcome on its own; it gets the same message as the
            // earlier self-pay check.
            case SAME_PLAYER:
                new Msg(sender, LanguagePath.COMMANDS_PAY_FAILED_TARGET_CANNOT_BE_SENDER)
                        .translateAlternateColorCodes()
                        .send();
                break;

            // Every other transfer result is reported as an unregistered target, using the
            // argument as typed.
            default:
                new Msg(sender, LanguagePath.COMMANDS_PAY_FAILED_UUID_NOT_REGISTERED)
                        .translateAlternateColorCodes()
                        .replace(":player_name:", args[0])
                        .send();
                break;
        }
        return true;
    }

    /**
     * Returns true when the sender is exempt from the pay tax, either by the
     * bypass permission or because their world is excluded from taxes.
     */
    private boolean isTaxExempt(Player player) {
        // Falls back to a built-in permission node when the setting is missing; an empty
        // configured value turns off the permission bypass.
        String bypassPermission = CoinSystem.getFileConfig()
                .getOrElse("settings.economy.taxes.bypass_permission", "system.economy.tax.bypass");
        if (bypassPermission != null && !bypassPermission.isEmpty() && player.hasPermission(bypassPermission)) {
            return true;
        }
        // Exempt when WorldFilter rejects the player's current world under the tax settings.
        return !WorldFilter.allows("settings.economy.taxes", player.getWorld().getName());
    }

    /**
     * A missing or non-numeric percent reads as 0. It is used only in message text, while the
     * charged tax comes from CoinApi.computeTax.
     */
    private double getTaxPercent() {
        Object raw = CoinSystem.getFileConfig().get("settings.economy.taxes.percent");
        if (raw instanceof Number) {
            return ((Number) raw).doubleValue();
        }
        return 0D;
    }

    /**
     * Confirmation defaults to on when the setting is missing.
     */
    private boolean isConfirmationEnabled() {
        return CoinSystem.getFileConfig()
                .getOrElse("settings.economy.taxes.confirm.enabled", true);
    }

    /**
     * A missing or non-numeric timeout defaults to 10 seconds, and negative values are clamped to
     * 0, so -5 becomes 0.
     */
    private long getConfirmationTimeoutSeconds() {
        Object raw = CoinSystem.getFileConfig().get("settings.economy.taxes.confirm.timeout_seconds");
        long seconds = (raw instanceof Number) ? ((Number) raw).longValue() : 10L;
        return Math.max(0L, seconds);
    }

    /**
     * Renders the multi-line tax-confirmation preview and stashes the pending
     * transfer. The same /pay command (same target, same amount) must be
     * re-issued within the configured timeout for the transfer to go through.
     */
    private void sendTaxPreview(Player player, String commandLabel, String[] args, UUID targetUuid, String targetName, double coins, double tax) {
        // The pending entry is keyed by sender, target and amount and stored before any message is
        // sent, so the seconds shown in the hint match the stored timeout.
        long timeoutSeconds = getConfirmationTimeoutSeconds();
        TaxConfirmations.remember(player.getUniqueId(), targetUuid, coins, timeoutSeconds);

        double total = coins + tax;

        new Msg(player, SPACER_LINE).translateAlternateColorCodes().send();

        new Msg(player, LanguagePath.COMMANDS_PAY_TAX_CONFIRM_HEADER).translateAlternateColorCodes()
                .replace(":target_name:", targetName)
                .send();
        new Msg(player, LanguagePath.COMMANDS_PAY_TAX_CONFIRM_AMOUNT).translateAlternateColorCodes()
                .replace(":coins:", CoinApi.formatCurrency(coins))
                .currency(coins)
                .send();
        new Msg(player, LanguagePath.COMMANDS_PAY_TAX_CONFIRM_TAX).translateAlternateColorCodes()
                .replace(":tax:", CoinApi.formatCurrency(tax))
                .replace(":percent:", CoinApi.formatCurrency(getTaxPercent()))
                .currency(tax)
                .send();
        new Msg(player, LanguagePath.COMMANDS_PAY_TAX_CONFIRM_TOTAL).translateAlternateColorCodes()
                .replace(":total:", CoinApi.formatCurrency(total))
                .currency(total)
                .send();
        // The hint is clickable and reruns the command with the raw arguments, so a click repeats
        // the exact target and amount of this preview.
        new Msg(player, LanguagePath.COMMANDS_PAY_TAX_CONFIRM_HINT).translateAlternateColorCodes()
                .replace(":seconds:", String.valueOf(timeoutSeconds))
                .clickRunCommand("/" + commandLabel + " " + args[0] + " " + args[1])
                .send();

        new Msg(player, SPACER_LINE).translateAlternateColorCodes().send();
    }

    /**
     * Resolves a /pay target argument to a UUID. Accepts either:
     * <ul>
     *   <li>a UUID string (any argument containing a hyphen)</li>
     *   <li>an online player name</li>
     *   <li>an offline player name, via {@link Bukkit#getOfflinePlayer(String)}</li>
     * </ul>
     *
     * <p>Returns {@code null} only when a hyphenated argument is not a valid UUID.
     */
    private UUID resolveTarget(String arg) {
        // Hyphenated input is treated as a UUID.
        if (arg.contains("-")) {
            // Any argument containing a hyphen is taken only as a UUID, never as a name, and a
            // parse failure returns null.
            try {
                return UUID.fromString(arg);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        // Player name path: online players first, then offline resolution.
        Player online = Bukkit.getPlayerExact(arg);
        if (online != null) {
            return online.getUniqueId();
        }
        // An exact online match takes priority. Otherwise Bukkit resolves the name to an offline
        // player, which never returns null, so the name path always yields a UUID.
        return Bukkit.getOfflinePlayer(arg).getUniqueId();
    }
}
