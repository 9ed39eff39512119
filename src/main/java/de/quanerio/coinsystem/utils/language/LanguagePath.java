/*
 * Maps each player-facing message to a dotted key in the language file configuration, so callers
 * pick a constant rather than type the key string. getText resolves that key at call time and
 * returns a fallback text when the key has no entry. Constants are grouped by the command or
 * listener that uses them, and the dotted key nests the same way in the language file.
 */
package de.quanerio.coinsystem.utils.language;

import de.quanerio.coinsystem.CoinSystem;
import lombok.Getter;

/**
 * Lombok's Getter on the type generates a public getPath() for the path field, which returns the
 * raw key; getText below is written by hand and returns the resolved message instead.
 */
@Getter
public enum LanguagePath {

    // General
    GENERAL_DATABASE_NOT_CONNECTED("general.database_not_connected"),

    // Commands | update coins
    COMMANDS_UPDATE_COINS_ADD_SUCCESS("commands.update_coins.add.success"),
    COMMANDS_UPDATE_COINS_REMOVE_SUCCESS("commands.update_coins.remove.success"),
    COMMANDS_UPDATE_COINS_FAILED_UUID_NOT_REGISTERED("commands.update_coins.failed.uuid_not_registered"),

    COMMANDS_UPDATE_COINS_TARGET_ADD_SUCCESS("commands.update_coins.target.add.success"),
    COMMANDS_UPDATE_COINS_TARGET_REMOVE_SUCCESS("commands.update_coins.target.remove.success"),

    // Commands | pay
    COMMANDS_PAY_FAILED_UUID_NOT_REGISTERED("commands.pay.failed.uuid_not_registered"),
    COMMANDS_PAY_FAILED_COIN_LIMIT_REACHED("commands.pay.failed.coin_limit_reached"),
    /**
     * Keys must match the language file character for character, including the existing "to_low"
     * spelling used by several keys; renaming a key here without renaming it in the file makes
     * getText return the fallback text.
     */
    COMMANDS_PAY_FAILED_INPUT_TO_LOW("commands.pay.failed.input_to_low"),
    COMMANDS_PAY_FAILED_BALANCE_TO_LOW("commands.pay.failed.balance_to_low"),
    COMMANDS_PAY_FAILED_TARGET_CANNOT_BE_SENDER("commands.pay.failed.target_cannot_be_sender"),
    COMMANDS_PAY_SUCCESS("commands.pay.success"),
    COMMANDS_PAY_TARGET_SUCCESS("commands.pay.target.success"),
    COMMANDS_PAY_SUCCESS_TAXED("commands.pay.success_taxed"),

    // Commands | pay - tax confirmation
    COMMANDS_PAY_TAX_CONFIRM_HEADER("commands.pay.tax_confirm_header"),
    COMMANDS_PAY_TAX_CONFIRM_AMOUNT("commands.pay.tax_confirm_amount"),
    COMMANDS_PAY_TAX_CONFIRM_TAX("commands.pay.tax_confirm_tax"),
    COMMANDS_PAY_TAX_CONFIRM_TOTAL("commands.pay.tax_confirm_total"),
    COMMANDS_PAY_TAX_CONFIRM_HINT("commands.pay.tax_confirm_hint"),

    // Commands | withdraw
    COMMANDS_WITHDRAW_SUCCESS("commands.withdraw.success"),
    COMMANDS_WITHDRAW_FAILED_INPUT_TO_LOW("commands.withdraw.failed.input_to_low"),
    COMMANDS_WITHDRAW_FAILED_BALANCE_TO_LOW("commands.withdraw.failed.balance_to_low"),
    COMMANDS_WITHDRAW_FAILED_INVENTORY_FULL("commands.withdraw.failed.inventory_full"),

    // Listeners | deposit
    LISTENERS_DEPOSIT_SUCCESS("listeners.deposit.success"),
    LISTENERS_DEPOSIT_FAILED("listeners.deposit.failed"),

    // Listeners | offline payment
    LISTENERS_OFFLINE_PAYMENT_RECEIVED("listeners.offline_payment.received"),

    // Listeners | interest
    INTEREST_RECEIVED("listeners.interest.received"),

    // Commands | coins
    COMMANDS_COINS_FAILED_UUID_NOT_REGISTERED("commands.coins.failed.uuid_not_registered"),
    COMMANDS_COINS_FAILED_MISSING_PERMISSIONS_FOR_TARGET("commands.coins.failed.missing_permissions_for_target"),

    // Commands | coins
    COMMANDS_COINS_SUCCESS("commands.coins.success"),
    COMMANDS_COINS_TARGET_SUCCESS("commands.coins.target.success"),

    // Commands | logs
    COMMANDS_LOGS_NOTHING_FOUND("commands.logs.nothing_found"),
    COMMANDS_LOGS_PAYMENTS_MISSING_PERMISSIONS("commands.logs.payments.missing_permissions"),
    COMMANDS_LOGS_CACHE_MISSING_PERMISSIONS("commands.logs.cache.missing_permissions"),
    COMMANDS_LOGS_UPDATE_COINS_MISSING_PERMISSIONS("commands.logs.update_coins.missing_permissions"),

    // Commands | top coins
    COMMANDS_TOP_COINS_TEXT("commands.top_coins.text"),
    COMMANDS_TOP_COINS_NO_ENTRIES("commands.top_coins.no_entries"),
    /**
     * The constant's name ends in SCHEMATIC_TEXT but its key ends in "schematic"; only the key
     * string is used for the lookup.
     */
    COMMANDS_TOP_COINS_USERS_SCHEMATIC_TEXT("commands.top_coins.schematic"),

    // Commands | network
    COMMANDS_NETWORK_NOT_ACTIVE("commands.network.not_active"),
    COMMANDS_NETWORK_INVALID_CHANNEL("commands.network.invalid_channel"),
    COMMANDS_NETWORK_SAME_CHANNEL("commands.network.same_channel"),
    COMMANDS_NETWORK_CHANGE_SUCCESS("commands.network.change_success"),
    COMMANDS_NETWORK_TRANSPORT_SUCCESS("commands.network.transport_success"),
    COMMANDS_NETWORK_STATUS("commands.network.status"),
    COMMANDS_NETWORK_STATUS_SCANNING("commands.network.status_scanning"),
    COMMANDS_NETWORK_STATUS_HEADER("commands.network.status_header"),
    COMMANDS_NETWORK_STATUS_ROW("commands.network.status_row"),
    COMMANDS_NETWORK_STATUS_FOOTER("commands.network.status_footer"),
    COMMANDS_NETWORK_STATUS_EMPTY("commands.network.status_empty"),
    COMMANDS_NETWORK_STATUS_SELF_MARKER("commands.network.status_self_marker"),
    COMMANDS_NETWORK_STATUS_PEER_MARKER("commands.network.status_peer_marker"),
    COMMANDS_NETWORK_TRANSPORT_SCANNING("commands.network.transport_scanning"),
    COMMANDS_NETWORK_TRANSPORT_RESULT_HEADER("commands.network.transport_result_header"),
    COMMANDS_NETWORK_TRANSPORT_ACK_ROW("commands.network.transport_ack_row"),
    COMMANDS_NETWORK_TRANSPORT_NORESP_ROW("commands.network.transport_noresp_row"),

    // Commands | account
    COMMANDS_ACCOUNT_CREATED("commands.account.created"),
    COMMANDS_ACCOUNT_DELETED("commands.account.deleted"),
    COMMANDS_ACCOUNT_INFO("commands.account.info"),
    COMMANDS_ACCOUNT_LIST_HEADER("commands.account.list.header"),
    COMMANDS_ACCOUNT_LIST_ROW("commands.account.list.row"),
    COMMANDS_ACCOUNT_LIST_EMPTY("commands.account.list.empty"),
    COMMANDS_ACCOUNT_DEPOSIT_SUCCESS("commands.account.deposit.success"),
    COMMANDS_ACCOUNT_WITHDRAW_SUCCESS("commands.account.withdraw.success"),
    COMMANDS_ACCOUNT_FAILED_NOT_FOUND("commands.account.failed.not_found"),
    COMMANDS_ACCOUNT_FAILED_ALREADY_EXISTS("commands.account.failed.already_exists"),
    COMMANDS_ACCOUNT_FAILED_INVALID_TYPE("commands.account.failed.invalid_type"),
    COMMANDS_ACCOUNT_FAILED_BALANCE_TO_LOW("commands.account.failed.balance_to_low"),
    COMMANDS_ACCOUNT_FAILED_DELETE_NOT_EMPTY("commands.account.failed.delete_not_empty"),
    COMMANDS_ACCOUNT_FAILED_LIMIT_REACHED("commands.account.failed.limit_reached"),

    // Commands | bank
    COMMANDS_BANK_BALANCE("commands.bank.balance"),
    COMMANDS_BANK_DEPOSIT_SUCCESS("commands.bank.deposit.success"),
    COMMANDS_BANK_WITHDRAW_SUCCESS("commands.bank.withdraw.success"),
    COMMANDS_BANK_FAILED_BALANCE_TO_LOW("commands.bank.failed.balance_to_low"),
    COMMANDS_BANK_FAILED_BANK_BALANCE_TO_LOW("commands.bank.failed.bank_balance_to_low"),
    COMMANDS_BANK_FAILED_DISABLED("commands.bank.failed.disabled"),
    COMMANDS_BANK_FAILED_NO_ACCOUNT("commands.bank.failed.no_account"),
    COMMANDS_BANK_FAILED_LIMIT_REACHED("commands.bank.failed.limit_reached"),

    // Commands | help
    COMMANDS_HELP_HEADER("commands.help.header"),
    COMMANDS_HELP_LINE("commands.help.line"),
    COMMANDS_HELP_FOOTER("commands.help.footer"),
    COMMANDS_HELP_ADMIN_HINT("commands.help.admin_hint"),
    /**
     * The semicolon closes the constant list; new constants go above it, each with a key that is
     * unique within the language file.
     */
    COMMANDS_HELP_NO_PERMISSION("commands.help.no_permission");

    /**
     * Set once in the constructor and final, so each constant keeps the same key for the life of
     * the program.
     */
    private final String path;

    LanguagePath(String path) {
        this.path = path;
    }

    /**
     * Nothing is cached here: every call asks CoinSystem.getLanguageFileConfig() for the key, so
     * the text is whatever that config holds at the moment of the call.
     */
    public String getText() {
        // For example, COMMANDS_PAY_SUCCESS.getText() looks up "commands.pay.success"; if that key
        // is absent, the call returns the fixed fallback string rather than null, so callers can
        // always use the result.
        return CoinSystem.getLanguageFileConfig().getOrElse(this.path, "&cNo locale text found.");
    }

}
