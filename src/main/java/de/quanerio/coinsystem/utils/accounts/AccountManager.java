/*
 * Creates, looks up, deletes and transfers between non-player accounts stored through
 * AccountRepository. Each successful creation and deletion and each completed or refunded transfer
 * is written to TransactionLedger. The get-or-create helpers search by owner reference or name
 * first and create only then, with a final lookup if creation fails. New accounts get a random
 * UUID, are read back from the repository, and are announced with an AccountCreateEvent on the
 * main thread.
 */
package de.quanerio.coinsystem.utils.accounts;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.accounts.Account;
import de.quanerio.coinsystem.api.accounts.AccountType;
import de.quanerio.coinsystem.api.accounts.GenericAccount;
import de.quanerio.coinsystem.api.accounts.PlayerAccount;
import de.quanerio.coinsystem.api.enums.TransferResult;
import de.quanerio.coinsystem.api.listeners.AccountCreateEvent;
import de.quanerio.coinsystem.api.logs.ledger.LedgerReason;
import de.quanerio.coinsystem.api.logs.ledger.LedgerStatus;
import de.quanerio.coinsystem.api.logs.ledger.TransactionLedger;
import de.quanerio.coinsystem.utils.SchedulerAdapter;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;

public class AccountManager {

    public Optional<Account> createAccount(AccountType type, String name, String ownerRef) {
        return createAccount(type, name, ownerRef, 0.0D);
    }

    private Optional<Account> createAccount(AccountType type, String name, String ownerRef, double startBalance) {
        // Player accounts are rejected here, as are null types and blank names; a name of only
        // spaces, for example, returns empty.
        if (type == null || type == AccountType.PLAYER || name == null || name.trim().isEmpty()) {
            return Optional.empty();
        }

        String trimmedName = name.trim();
        UUID accountId = UUID.randomUUID();

        // A negative start balance is stored as 0. A failed insert returns empty with no ledger
        // entry and no event.
        if (!AccountRepository.insert(accountId, trimmedName, type, ownerRef, Math.max(0.0D, startBalance))) {
            return Optional.empty();
        }

        // The account is read back so the ledger and the event carry the balance as stored, not
        // the one requested.
        GenericAccount account = AccountRepository.findById(accountId).orElse(null);
        if (account == null) {
            return Optional.empty();
        }

        // Creation is logged as SYSTEM paying the new account its stored balance, with ownerRef in
        // the final field.
        TransactionLedger.record(LedgerReason.ACCOUNT_CREATE, LedgerStatus.COMPLETED, "SYSTEM", null, null,
                type.name(), accountId.toString(), trimmedName, account.getBalance(), 0.0D, ownerRef);

        fireCreateEvent(account);
        return Optional.of(account);
    }

    public boolean deleteAccount(UUID accountId) {
        // The account is loaded first because its type and name are still needed for the ledger
        // entry once the row is gone.
        Optional<GenericAccount> account = AccountRepository.findById(accountId);
        if (!account.isPresent()) {
            return false;
        }

        // When the repository refuses the delete, false is returned and nothing is recorded.
        if (!AccountRepository.deleteIfEmpty(accountId)) {
            return false;
        }

        TransactionLedger.record(LedgerReason.ACCOUNT_DELETE, LedgerStatus.COMPLETED, account.get().getType().name(),
                accountId.toString(), account.get().getName(), "SYSTEM", null, null, 0.0D, 0.0D, null);
        return true;
    }

    public Optional<Account> getAccountById(UUID accountId) {
        if (accountId == null) {
            return Optional.empty();
        }

        Optional<GenericAccount> generic = AccountRepository.findById(accountId);
        if (generic.isPresent()) {
            return Optional.of(generic.get());
        }

        if (CoinApi.isRegistered(accountId.toString())) {
            return Optional.of(new PlayerAccount(accountId, CoinApi.getCurrentPlayerName(accountId.toString())));
        }

        return Optional.empty();
    }

    public Optional<Account> getAccountByName(String name) {
        return AccountRepository.findByName(name).map(a -> (Account) a);
    }

    public List<Account> getAccounts(AccountType type) {
        return AccountRepository.listByType(type);
    }

    public Account getOrCreateServerAccount() {
        // The server account is found by its configured name, "server" by default, so changing
        // that setting leads to a new account.
        String name = CoinSystem.getFileConfig().getOrElse("settings.accounts.server_account_name", "server");
        return getOrCreate(AccountType.SERVER, name, null, 0.0D);
    }

    public Account getOrCreateBankAccount(UUID playerUuid) {
        if (playerUuid == null) {
            return null;
        }

        // Bank accounts are found by owner UUID rather than by name. A missing one is created as
        // "bank:<uuid>", funded from settings.accounts.bank.start_balance.
        Optional<GenericAccount> existing = AccountRepository.findByOwnerRef(AccountType.BANK, playerUuid.toString());
        if (existing.isPresent()) {
            return existing.get();
        }

        double startBalance = readDouble("settings.accounts.bank.start_balance");
        return getOrCreate(AccountType.BANK, "bank:" + playerUuid, playerUuid.toString(), startBalance);
    }

    public Optional<Account> getBankAccount(UUID playerUuid) {
        if (playerUuid == null) {
            return Optional.empty();
        }
        return AccountRepository.findByOwnerRef(AccountType.BANK, playerUuid.toString()).map(a -> (Account) a);
    }

    public Account getOrCreateGroupAccount(String pluginName, String groupKey, String displayName) {
        if (pluginName == null || groupKey == null) {
            return null;
        }

        // For plugin "Towns" and key "t1" the owner reference is "Towns:t1", which finds the group
        // account whatever its display name.
        String ownerRef = pluginName + ":" + groupKey;
        Optional<GenericAccount> existing = AccountRepository.findByOwnerRef(AccountType.GROUP, ownerRef);
        if (existing.isPresent()) {
            return existing.get();
        }

        String name = displayName != null && !displayName.trim().isEmpty() ? displayName.trim() : ownerRef;
        Optional<Account> created = createAccount(AccountType.GROUP, name, ownerRef, 0.0D);
        // If creation under the display name fails, it is retried with ownerRef as the name when
        // the two differ; the final lookup by owner reference covers the case where both attempts
        // fail.
        if (!created.isPresent() && !name.equals(ownerRef)) {
            created = createAccount(AccountType.GROUP, ownerRef, ownerRef, 0.0D);
        }
        if (created.isPresent()) {
            return created.get();
        }

        return AccountRepository.findByOwnerRef(AccountType.GROUP, ownerRef).orElse(null);
    }

    public TransferResult transferAccountToAccount(UUID fromAccountId, UUID toAccountId, double amount) {
        // NaN, infinities, zero and negative amounts are rejected before any account is read.
        if (!Double.isFinite(amount) || amount <= 0) {
            return TransferResult.INVALID_AMOUNT;
        }
        // Only repository accounts pass these checks, so a player UUID is reported as
        // SENDER_UNKNOWN or RECEIVER_UNKNOWN.
        if (fromAccountId == null || !AccountRepository.findById(fromAccountId).isPresent()) {
            return TransferResult.SENDER_UNKNOWN;
        }
        if (toAccountId == null || !AccountRepository.findById(toAccountId).isPresent()) {
            return TransferResult.RECEIVER_UNKNOWN;
        }
        if (fromAccountId.equals(toAccountId)) {
            return TransferResult.SAME_PLAYER;
        }
        // The withdrawal comes first, so coins are never credited before they are taken; a false
        // result is reported as insufficient funds.
        if (!AccountRepository.withdrawAtomic(fromAccountId, amount)) {
            return TransferResult.INSUFFICIENT_FUNDS;
        }

        // Both accounts are reloaded only for their types and names in the ledger; either may be
        // null if it was deleted in the meantime.
        GenericAccount from = AccountRepository.findById(fromAccountId).orElse(null);
        GenericAccount to = AccountRepository.findById(toAccountId).orElse(null);

        if (!AccountRepository.creditAtomic(toAccountId, amount)) {
            // A refused credit is undone by putting the amount back on the sender, and the
            // transfer is logged as REFUNDED. If the receiver still exists, LIMIT_REACHED is
            // returned, otherwise RECEIVER_UNKNOWN: with 50 withdrawn and the credit refused, the
            // sender gets the 50 back.
            AccountRepository.creditUncapped(fromAccountId, amount);
            recordAccountTransfer(from, to, fromAccountId, toAccountId, amount, LedgerStatus.REFUNDED);
            return to != null ? TransferResult.LIMIT_REACHED : TransferResult.RECEIVER_UNKNOWN;
        }

        recordAccountTransfer(from, to, fromAccountId, toAccountId, amount, LedgerStatus.COMPLETED);
        return TransferResult.SUCCESS;
    }

    private void recordAccountTransfer(GenericAccount from, GenericAccount to, UUID fromId, UUID toId,
                                       double amount, LedgerStatus status) {
        // A side that could not be reloaded is logged with type SYSTEM and no name, but it keeps
        // its UUID.
        TransactionLedger.record(LedgerReason.ACCOUNT_TRANSFER, status,
                from != null ? from.getType().name() : "SYSTEM", fromId.toString(), from != null ? from.getName() : null,
                to != null ? to.getType().name() : "SYSTEM", toId.toString(), to != null ? to.getName() : null,
                amount, 0.0D, null);
    }

    private Account getOrCreate(AccountType type, String name, String ownerRef, double startBalance) {
        // Lookup by name, creation, then a second lookup by name: when the insert failed, the last
        // step returns any account that exists by then, or null.
        Optional<GenericAccount> existing = AccountRepository.findByName(name);
        if (existing.isPresent()) {
            return existing.get();
        }
        Optional<Account> created = createAccount(type, name, ownerRef, startBalance);
        if (created.isPresent()) {
            return created.get();
        }
        return AccountRepository.findByName(name).orElse(null);
    }

    private double readDouble(String path) {
        Object raw = CoinSystem.getFileConfig().get(path);
        // Only numeric config values count; a missing value or a quoted string such as "100" gives
        // 0.0.
        return raw instanceof Number ? ((Number) raw).doubleValue() : 0.0D;
    }

    private void fireCreateEvent(Account account) {
        // Bukkit's synchronous events must be called on the main thread. Off it, the event is
        // queued with runSync, so it fires after createAccount returns and is dropped if the
        // plugin is disabling.
        if (Bukkit.isPrimaryThread()) {
            Bukkit.getPluginManager().callEvent(new AccountCreateEvent(account));
        } else {
            SchedulerAdapter.runSync(CoinSystem.getInstance(),
                    () -> Bukkit.getPluginManager().callEvent(new AccountCreateEvent(account)));
        }
    }

}
