/*
 * Seeds the language file with default chat messages for commands, listeners, the network, account
 * and bank features and the help screen, and stamps it with the current config version. Each
 * message goes through FileConfig.add, which only inserts a key that is not yet present, so texts
 * already in the file survive. The pay-tax messages come from payTaxMessages and are written
 * twice. First they go in as ordinary defaults. Then refreshRedesignedMessages force-sets them
 * when the stored message_revision is below MESSAGE_REVISION, and it always records the current
 * revision afterwards.
 */
package de.quanerio.coinsystem.utils.config.defaults;

import de.quanerio.coinsystem.CoinSystem;
import com.electronwill.nightconfig.core.file.FileConfig;
import de.quanerio.coinsystem.utils.config.defaults.interfaces.CoinDefaultConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultLanguageConfig implements CoinDefaultConfig {

    /**
     * Revision number of the pay-tax texts. Raising it makes refreshRedesignedMessages overwrite
     * those keys once in every file whose stored message_revision is lower, even keys that have
     * been edited.
     */
    private static final int MESSAGE_REVISION = 2;

    @Override
    public void generateDefaultValues() {
        FileConfig languageFile = CoinSystem.getLanguageFileConfig();

        // config version is always overwritten with the latest one
        languageFile.set("version", CoinSystem.getLastConfigVersion());

        // Unlike the set call above, add keeps any value already present, so from here on each
        // line only fills gaps. ":prefix:" and the other colon-wrapped tokens are stored
        // literally.
        languageFile.add("general.database_not_connected", ":prefix: &cThere is no active mysql connection, please check your login details.");

        // The same not-found text is repeated under update_coins, pay and coins. Each command
        // therefore has its own key and can be reworded on its own.
        languageFile.add("commands.update_coins.failed.uuid_not_registered", ":prefix: &cThe Player &e:player_name: &cwas not found.");

        languageFile.add("commands.update_coins.add.success", ":prefix: &aYou added &6:coins: :currency: &ato &e:target_name:&a.");
        languageFile.add("commands.update_coins.remove.success", ":prefix: &cYou removed &6:coins: :currency: &cfrom &e:target_name:&c.");
        languageFile.add("commands.update_coins.target.add.success", ":prefix: &aYou received &6:coins: :currency: &aby an admin.");
        languageFile.add("commands.update_coins.target.remove.success", ":prefix: &cYou had &6:coins: :currency: &ctaken from you by an admin.");

        languageFile.add("commands.pay.failed.uuid_not_registered", ":prefix: &cThe Player &e:player_name: &cwas not found.");
        languageFile.add("commands.pay.failed.coin_limit_reached", ":prefix: &cYou cannot send more then &6:coin_limit: :currency:&7.");
        languageFile.add("commands.pay.failed.input_to_low", ":prefix: &cYou cannot send less than &61 :currency_singular:&c.");
        // This message takes two amount tokens, :missing_coins: and :pay_coins:, both followed by
        // :currency:.
        languageFile.add("commands.pay.failed.balance_to_low", ":prefix: &cYou are still missing &6:missing_coins: :currency: &cto transfer the amount of &6:pay_coins: :currency: &c.");
        languageFile.add("commands.pay.failed.target_cannot_be_sender", ":prefix: &cYou cannot send yourself money.");
        languageFile.add("commands.pay.success", ":prefix: &aYou have transferred &6:coins: :currency: &ato &e:target_name: &a.");
        languageFile.add("commands.pay.target.success", ":prefix: &aYou have received &6:coins: :currency: &afrom &e:target_name: &a.");

        // payment-tax confirmation
        for (Map.Entry<String, String> entry : payTaxMessages().entrySet()) {
            // A LinkedHashMap iterates in insertion order, so the keys are added in the order
            // payTaxMessages lists them. A key that already exists is left alone here; only the
            // revision check can replace it.
            languageFile.add(entry.getKey(), entry.getValue());
        }

        languageFile.add("commands.withdraw.success", ":prefix: &aYou have withdrawn &6:coins: :currency:&a.");
        languageFile.add("commands.withdraw.failed.input_to_low", ":prefix: &cYou cannot withdraw less than &61 :currency_singular:&c.");
        languageFile.add("commands.withdraw.failed.balance_to_low", ":prefix: &cYou do not have enough coins.");
        languageFile.add("commands.withdraw.failed.inventory_full", ":prefix: &cYour inventory is full.");

        languageFile.add("listeners.deposit.success", ":prefix: &aYou have deposited &6:coins: :currency:&a.");
        // Unlike the other deposit and withdraw failures, this text has no placeholders at all.
        languageFile.add("listeners.deposit.failed", ":prefix: &cYour coins could not be credited right now. Keep the item and try again.");

        languageFile.add("listeners.offline_payment.received", ":prefix: &aWhile you were offline you received &6:coins: :currency: &afrom &e:sender:&a.");

        // balance interest payout
        languageFile.add("listeners.interest.received", ":prefix: &aYou received &6:coins: :currency: &ainterest.");

        languageFile.add("commands.coins.failed.uuid_not_registered", ":prefix: &cThe Player &e:player_name: &cwas not found.");
        languageFile.add("commands.coins.failed.missing_permissions_for_target", ":prefix: &cYou do not have the authorisation to see the coins of other players.");

        languageFile.add("commands.coins.success", ":prefix: &7You have &6:balance: :currency:&7.");
        languageFile.add("commands.coins.target.success", ":prefix: &7The player &e:name: &7has &6:balance: :currency:&7.");

        // nothing_found is shared by all log types, while each log type gets its own
        // missing_permissions key.
        languageFile.add("commands.logs.nothing_found", ":prefix: &cNo logs found for this player.");
        languageFile.add("commands.logs.payments.missing_permissions", ":prefix: &cYou do not have the authorisation to see &6payment &clogs.");
        languageFile.add("commands.logs.cache.missing_permissions", ":prefix: &cYou do not have the authorisation to see &6cache &clogs.");
        languageFile.add("commands.logs.update_coins.missing_permissions", ":prefix: &cYou do not have the authorisation to see &6update_coins &clogs.");

        // The top-ten block is stored as a list of lines under a single key, with %TOP_COIN_USERS%
        // on a line of its own. The schematic key below is a one-line format built from %PLACE%,
        // %PLAYER_NAME% and %COINS_FORMATTED%. These are percent-style tokens, not the colon style
        // used elsewhere.
        ArrayList<String> topTenText = new ArrayList<>();
        topTenText.add("&7");
        topTenText.add("&8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500&r &6&lTop 10 &7:currency: &8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        topTenText.add("%TOP_COIN_USERS%");
        topTenText.add("&8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        topTenText.add("&7");

        languageFile.add("commands.top_coins.text", topTenText);
        languageFile.add("commands.top_coins.schematic", "&r&8» &6%PLACE%. &7%PLAYER_NAME% &8- &e%COINS_FORMATTED% :currency:");
        languageFile.add("commands.top_coins.no_entries", ":prefix: &cThere is not enough user data.");

        // network channel commands
        languageFile.add("commands.network.not_active", ":prefix: &cNetwork mode is not active on this server.");
        languageFile.add("commands.network.invalid_channel", ":prefix: &cInvalid channel name. Use a single word without spaces.");
        languageFile.add("commands.network.same_channel", ":prefix: &7This server is already on channel &6:channel:&7.");
        languageFile.add("commands.network.change_success", ":prefix: &aChannel switched to &6:channel: &a(this server only).");
        languageFile.add("commands.network.transport_success", ":prefix: &aChannel switched network-wide to &6:channel:&a. All connected servers follow.");
        languageFile.add("commands.network.status", ":prefix: &7Network » server &6:server:&7, channel &6:channel:&7, redis &6:redis:&7.");

        languageFile.add("commands.network.status_scanning", ":prefix: &7Scanning the network…");
        // The status output is split into scanning, header, row, footer and empty keys. The two
        // marker keys hold short strings that match the :marker: token in status_row.
        languageFile.add("commands.network.status_header", ":prefix: &8» &6&lNetwork &8(&7channel &6:channel:&8) &7— &6:count: &7server(s)");
        languageFile.add("commands.network.status_row", "&8 ┃ :marker: &f:server: &7(&6:players: &7players)");
        // The footer repeats the command text "/cnet status" with :next: after it, so the page
        // number is part of the stored message.
        languageFile.add("commands.network.status_footer", "&8 ┗ &7Page &6:page:&7/&6:pages: &8• &7next: &6/cnet status :next:");
        languageFile.add("commands.network.status_empty", ":prefix: &7No servers found on this channel.");
        languageFile.add("commands.network.status_self_marker", "&a▶");
        languageFile.add("commands.network.status_peer_marker", "&7•");

        // The transport output reports :ok: out of :total: in the header. It then has one row
        // format for servers that confirmed and one for servers with no response.
        languageFile.add("commands.network.transport_scanning", ":prefix: &7Switching network to &6:channel:&7, collecting confirmations…");
        languageFile.add("commands.network.transport_result_header", ":prefix: &7Transport to &6:channel:&7: &a:ok:&7/&6:total: &7servers switched.");
        languageFile.add("commands.network.transport_ack_row", "&8 ┃ &a✔ &f:server:");
        languageFile.add("commands.network.transport_noresp_row", "&8 ┃ &c✘ &f:server: &7(no response)");

        // account system
        languageFile.add("commands.account.created", ":prefix: &aAccount &6:name: &a(:type:) has been created.");
        languageFile.add("commands.account.deleted", ":prefix: &aAccount &6:name: &ahas been deleted.");
        languageFile.add("commands.account.info", ":prefix: &7Account &6:name: &8» &7type &6:type:&7, owner &6:owner:&7, balance &6:balance: :currency: &8(&7id :account_id:&8)");
        languageFile.add("commands.account.list.header", ":prefix: &7Accounts &8(&6:count:&8):");
        languageFile.add("commands.account.list.row", "&8 ┃ &6:name: &8» &7:type:&7, &6:balance: &7coins");
        languageFile.add("commands.account.list.empty", ":prefix: &7No accounts found.");
        languageFile.add("commands.account.deposit.success", ":prefix: &aDeposited &6:coins: :currency: &ainto account &e:name:&a.");
        languageFile.add("commands.account.withdraw.success", ":prefix: &aWithdrew &6:coins: :currency: &afrom account &e:name:&a.");
        languageFile.add("commands.account.failed.not_found", ":prefix: &cThe account &e:name: &cwas not found.");
        languageFile.add("commands.account.failed.already_exists", ":prefix: &cAn account named &e:name: &calready exists.");
        // The allowed account types appear here only as message text.
        languageFile.add("commands.account.failed.invalid_type", ":prefix: &cInvalid account type &e:type:&c. Use SERVER, BANK or GROUP.");
        languageFile.add("commands.account.failed.balance_to_low", ":prefix: &cThe account &e:name: &ccannot afford &6:coins: :currency:&c.");
        languageFile.add("commands.account.failed.delete_not_empty", ":prefix: &cThe account &e:name: &cmust be empty before it can be deleted.");
        languageFile.add("commands.account.failed.limit_reached", ":prefix: &cThe account &e:name: &ccannot hold &6:coins: &cmore. Limit: &6:limit: :currency:&c.");

        // bank
        languageFile.add("commands.bank.balance", ":prefix: &7Your bank balance is &6:balance: :currency:&7.");
        languageFile.add("commands.bank.deposit.success", ":prefix: &aYou deposited &6:coins: :currency: &ainto your bank. New bank balance: &6:balance:&a.");
        languageFile.add("commands.bank.withdraw.success", ":prefix: &aYou withdrew &6:coins: :currency: &afrom your bank. New bank balance: &6:balance:&a.");
        languageFile.add("commands.bank.failed.balance_to_low", ":prefix: &cYou cannot afford to deposit &6:coins: :currency:&c.");
        languageFile.add("commands.bank.failed.bank_balance_to_low", ":prefix: &cYour bank cannot afford &6:coins: :currency:&c.");
        languageFile.add("commands.bank.failed.disabled", ":prefix: &cBank accounts are disabled on this server.");
        languageFile.add("commands.bank.failed.no_account", ":prefix: &cYou do not have a bank account yet.");
        languageFile.add("commands.bank.failed.limit_reached", ":prefix: &cYour bank account cannot hold &6:coins: &cmore. Limit: &6:limit: :currency:&c.");

        // command help
        languageFile.add("commands.help.header", "&8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500&r &6&lCoinSystem &7Help &8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        languageFile.add("commands.help.line", "&6/%COMMAND% &8» &7%DESCRIPTION%");
        languageFile.add("commands.help.footer", "&8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        // The command text "/coins help --all" is part of the stored hint, so renaming that option
        // also means editing the message.
        languageFile.add("commands.help.admin_hint", "&8» &7Use &6/coins help --all &7to list every command.");
        languageFile.add("commands.help.no_permission", ":prefix: &cYou are not allowed to view the complete help.");

        // overwrite redesigned defaults for existing installations (revision-gated)
        refreshRedesignedMessages(languageFile);
    }

    /**
     * Builds the pay-tax confirmation texts in a new LinkedHashMap on each call, keyed by full
     * dotted paths. Both the first-time add loop and the revision refresh use it, so the two
     * writers always agree on keys and values.
     */
    private Map<String, String> payTaxMessages() {
        Map<String, String> messages = new LinkedHashMap<>();
        messages.put("commands.pay.tax_confirm_header", ":prefix: &6Payment &7to &e:target_name:");
        messages.put("commands.pay.tax_confirm_amount", "&8 ┃ &7Amount &8• &6:coins: :currency:");
        messages.put("commands.pay.tax_confirm_tax", "&8 ┃ &7Tax &8(&e:percent:%&8) &8• &6:tax: :currency:");
        messages.put("commands.pay.tax_confirm_total", "&8 ┗ &7Total &8• &6:total: :currency:");
        messages.put("commands.pay.tax_confirm_hint", "&a✔ Click here &7or repeat within &6:seconds:s &7to confirm");
        // The embedded "\n" splits success_taxed into two lines, each beginning with :prefix:. The
        // "%" after :percent: is a literal percent sign.
        messages.put("commands.pay.success_taxed", ":prefix: &7You paid &6:total: :currency:\n:prefix: &7Tax: &6:tax: :currency: &8(&e:percent:%&8)");
        return messages;
    }

    /** Overwrites the stored pay tax messages with the current defaults when the stored revision is older, and drops the obsolete tax_info key. */
    private void refreshRedesignedMessages(FileConfig languageFile) {
        // A file without message_revision reads as 0. A fresh file therefore gets 0 < 2: the
        // pay-tax keys just added are set again to the same values, and tax_info is removed. A
        // file stored at revision 1 instead has its pay-tax texts replaced with these defaults.
        int revision = languageFile.getOrElse("message_revision", 0);
        if (revision < MESSAGE_REVISION) {
            for (Map.Entry<String, String> entry : payTaxMessages().entrySet()) {
                languageFile.set(entry.getKey(), entry.getValue());
            }
            languageFile.remove("commands.pay.tax_info");
        }
        // This is written unconditionally, so the next run reads 2 and skips the overwrite. A
        // stored value above 2 is also set back to 2.
        languageFile.set("message_revision", MESSAGE_REVISION);
    }
}
