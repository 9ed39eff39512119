/*
 * Pays a configured percentage of each balance as interest, with at most one run per interval
 * across all servers that share the database. A single daemon thread calls checkForPayout on a
 * timer; claimRunIfDue reads a marker row in the meta table and wins the run through a
 * compare-and-set update. runPayout then snapshots online players on the main thread, optionally
 * filters them by world and permission through per-entity tasks, and hands off to executePayout on
 * the coin executor. executePayout either credits through the balance cache or streams the player
 * table in batched SQL updates, and finishRun logs, fires InterestPaidEvent and messages players
 * back on the main thread. Configuration is reread on every call, so changes take effect at the
 * next run.
 */
package de.quanerio.coinsystem.utils.interest;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.listeners.InterestPaidEvent;
import de.quanerio.coinsystem.api.logs.ledger.LedgerReason;
import de.quanerio.coinsystem.api.logs.ledger.LedgerStatus;
import de.quanerio.coinsystem.api.logs.ledger.TransactionLedger;
import de.quanerio.coinsystem.api.logs.ledger.TxIds;
import de.quanerio.coinsystem.utils.SchedulerAdapter;
import de.quanerio.coinsystem.utils.WorldFilter;
import de.quanerio.coinsystem.utils.cache2.BalanceRepository;
import de.quanerio.coinsystem.utils.language.LanguagePath;
import de.quanerio.coinsystem.utils.logging.CoinLogger;
import de.quanerio.coinsystem.utils.messages.Msg;
import de.quanerio.coinsystem.utils.mysql.CoinExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Pays interest to players on a fixed interval.
 *
 * <p>Two modes, selected by {@code online_only}:</p>
 * <ul>
 *   <li><b>true</b> — only players online on this server receive interest. Each
 *       credit goes through the balance cache.</li>
 *   <li><b>false</b> — every player account receives interest. Cached players
 *       are credited through the balance cache; accounts that exist only in the
 *       database are streamed and credited with one batched atomic
 *       {@code UPDATE balance = balance + ?} per chunk.</li>
 * </ul>
 */
public class InterestService {

    private static final CoinLogger LOGGER = CoinLogger.of(InterestService.class);
    /**
     * Key of the meta-table row that holds the last run time in epoch milliseconds, stored as
     * text.
     */
    private static final String LAST_RUN_KEY = "interest_last_run";
    /**
     * Used both as the JDBC fetch size when streaming accounts and as the number of payments sent
     * per update batch.
     */
    private static final int BATCH_SIZE = 500;

    /**
     * A single thread, so this server never runs two checks at once.
     */
    private final ScheduledExecutorService scheduler;

    /**
     * periodSeconds is only how often the due-check runs; the payout interval itself comes from
     * interval_minutes. The first check happens one full period after construction.
     */
    public InterestService(long periodSeconds) {
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "CoinSystem-Interest");
            // Daemon, so this thread does not keep the JVM alive on shutdown.
            thread.setDaemon(true);
            return thread;
        });
        // A task scheduled at a fixed rate stops repeating after it throws, which is why
        // checkForPayout catches RuntimeException.
        scheduler.scheduleAtFixedRate(this::checkForPayout, periodSeconds, periodSeconds, TimeUnit.SECONDS);
    }

    public void shutdown() {
        // Interrupts a check in progress and returns without waiting for it.
        scheduler.shutdownNow();
    }

    private void checkForPayout() {
        try {
            // Checked before claiming, so a disabled or disconnected server never advances the
            // shared marker.
            if (!isEnabled() || !CoinSystem.getDatabaseManager().isConnected()) {
                return;
            }
            // Only the server whose compare-and-set succeeds continues; the others return until
            // the next interval.
            if (!claimRunIfDue()) {
                return;
            }
            // One id per run, written into every ledger row's context, the event and the network
            // message, tying them together.
            String runId = TxIds.newId();
            // In online-only network mode, tell the other nodes about the run before
            // paying out locally.
            if (isOnlineOnly() && CoinSystem.isNetworkMode() && CoinSystem.getNetworkSync() != null) {
                CoinSystem.getNetworkSync().onInterestRun(runId);
            }
            runPayout(runId);
        } catch (RuntimeException e) {
            // Logging here instead of rethrowing keeps the scheduled task alive for later checks.
            LOGGER.error("Interest check failed", e);
        }
    }

    /**
     * Claims the interest run if the configured interval has elapsed since the last
     * one, via an atomic compare-and-set on the shared marker.
     */
    public boolean claimRunIfDue() {
        long intervalMinutes = readConfigLong("settings.economy.interest.interval_minutes", 60L);
        String lastRunRaw = readLastRun();
        // Null means the marker could not be read; the run is skipped, not forced.
        if (lastRunRaw == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        // With the default 60 minutes the threshold is 3,600,000 ms: a marker of 1,000,000 and now
        // of 3,000,000 differ by 2,000,000, so not yet due. An unparseable marker counts as 0 and
        // is always due.
        if (now - parseLongOrZero(lastRunRaw) < intervalMinutes * 60_000L) {
            return false;
        }
        // The expected value is the exact text read, so another server that changed the marker in
        // between makes this update match no row.
        return compareAndSetLastRun(lastRunRaw, String.valueOf(now));
    }

    /**
     * Snapshots the online players on the main thread, determines which of them
     * meet the world and permission conditions, then hands the result to the
     * off-thread payout.
     */
    public void runPayout(String runId) {
        // Player objects are read on the main thread; only UUID and name go into the snapshot used
        // off-thread.
        SchedulerAdapter.runSync(CoinSystem.getInstance(), () -> {
            List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
            List<InterestPlayer> snapshot = new ArrayList<>(online.size());
            for (Player player : online) {
                snapshot.add(new InterestPlayer(player.getUniqueId(), player.getName()));
            }

            if (!hasPlayerConditions()) {
                // A null eligible set means no filter: every snapshot player qualifies.
                CoinExecutor.run(() -> executePayout(runId, snapshot, null));
                return;
            }

            collectEligiblePlayers(runId, online, snapshot);
        });
    }

    private void collectEligiblePlayers(String runId, List<Player> online, List<InterestPlayer> snapshot) {
        // Concurrent set because it is filled from the per-entity callbacks and read later on the
        // executor.
        Set<UUID> eligible = ConcurrentHashMap.newKeySet();
        if (online.isEmpty()) {
            // With nobody online the countdown would never reach zero, so payout starts at once
            // with an empty set, which no player passes.
            CoinExecutor.run(() -> executePayout(runId, snapshot, eligible));
            return;
        }

        // Countdown of outstanding answers: with 3 players it goes 3, 2, 1, 0, and only the
        // callback that reaches 0 launches the payout, so it starts once.
        AtomicInteger pending = new AtomicInteger(online.size());
        Runnable answered = () -> {
            if (pending.decrementAndGet() == 0) {
                CoinExecutor.run(() -> executePayout(runId, snapshot, eligible));
            }
        };

        for (Player player : online) {
            // Both callbacks given to the adapter call answered, so each player is counted off
            // once provided the adapter runs exactly one of them.
            SchedulerAdapter.runForEntity(CoinSystem.getInstance(), player, () -> {
                if (isPlayerEligible(player)) {
                    eligible.add(player.getUniqueId());
                }
                answered.run();
            }, answered);
        }
    }

    /**
     * Runs the payout for a run claimed on another server, without touching the
     * run marker. Only pays when interest is enabled and online-only.
     */
    public void runNetworkPayout(String runId) {
        // Uses this server's own settings; the marker is untouched because the originating server
        // already claimed the run.
        if (isEnabled() && isOnlineOnly()) {
            runPayout(runId);
        }
    }

    private void executePayout(String runId, List<InterestPlayer> onlineSnapshot, Set<UUID> eligibleOnline) {
        try {
            double rate = readConfigDouble("settings.economy.interest.rate_percent", 1.0);
            // A rate of zero or below ends the run with no log, no event and no messages.
            if (rate <= 0.0) {
                return;
            }

            List<InterestPayment> notifications = new ArrayList<>();
            // The mode is read again here, so it can differ from the value checkForPayout used if
            // the config changed in between.
            InterestPayoutResult result = isOnlineOnly()
                    ? payThroughCache(onlineSnapshot, runId, notifications, eligibleOnline)
                    : payEveryone(onlineSnapshot, runId, notifications, eligibleOnline);

            finishRun(runId, result, rate, notifications);
        } catch (RuntimeException e) {
            LOGGER.error("Interest payout {} failed", runId, e);
        }
    }

    /** Credits each eligible player through the balance cache. */
    private InterestPayoutResult payThroughCache(List<InterestPlayer> players,
                                                 String runId,
                                                 List<InterestPayment> notifications,
                                                 Set<UUID> eligibleOnline) {
        int paid = 0;
        double total = 0.0;
        for (InterestPlayer player : players) {
            // A null filter pays every listed player; a non-null set pays only its members.
            if (eligibleOnline != null && !eligibleOnline.contains(player.getUuid())) {
                continue;
            }

            double balance = CoinSystem.getBalanceCache().get(player.getUuid());
            double interest = computeInterest(balance);
            if (interest <= 0.0) {
                continue;
            }
            // When the cache refuses the credit the player is neither recorded nor notified nor
            // counted.
            if (!CoinSystem.getBalanceCache().credit(player.getUuid(), interest, false)) {
                continue;
            }

            InterestPayment payment = new InterestPayment(player, interest);
            // Each cache credit gets its own ledger entry through TransactionLedger, unlike the
            // batched inserts of the SQL path.
            recordInterest(payment, runId);
            notifications.add(payment);
            paid++;
            total += interest;
        }
        return InterestPayoutResult.of(paid, total);
    }

    /**
     * Pays every account: cached players are credited through the balance cache;
     * the remaining database accounts are streamed in chunks and credited with one
     * batched atomic update per chunk.
     */
    private InterestPayoutResult payEveryone(List<InterestPlayer> onlineSnapshot,
                                             String runId,
                                             List<InterestPayment> notifications,
                                             Set<UUID> eligibleOnline) {
        // Online UUIDs decide which SQL-paid accounts are notified and which cache entries are
        // invalidated afterwards.
        Set<UUID> onlineUuids = new HashSet<>();
        for (InterestPlayer player : onlineSnapshot) {
            onlineUuids.add(player.getUuid());
        }
        // Empty in network mode or without an active cache, in which case every account goes
        // through the SQL path below.
        Set<UUID> cachedUuids = getCachedPlayerUuids();

        List<InterestPlayer> cachedPlayers = new ArrayList<>();
        for (UUID uuid : cachedUuids) {
            cachedPlayers.add(new InterestPlayer(uuid, CoinApi.getCurrentPlayerName(uuid.toString())));
        }
        // Cached players are paid first; their UUIDs are then skipped while streaming, so no
        // account is paid twice in one run.
        InterestPayoutResult result = payThroughCache(cachedPlayers, runId, notifications, eligibleOnline);

        double minBalance = readConfigDouble("settings.economy.interest.min_balance", 0.0);
        double maxBalance = readConfigDouble("settings.economy.interest.max_balance", 0.0);
        String table = CoinSystem.getDatabaseManager().getPlayerTable();

        List<InterestPayment> batch = new ArrayList<>(BATCH_SIZE);
        // The min and max bounds are pushed into SQL to trim rows, and computeInterest checks them
        // again. The max clause and its second parameter are added only when max_balance is above
        // zero.
        String sql = "SELECT uuid, minecraftName, balance FROM " + table + " WHERE balance >= ?"
                + (maxBalance > 0.0 ? " AND balance <= ?" : "");

        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setDouble(1, minBalance);
            if (maxBalance > 0.0) {
                ps.setDouble(2, maxBalance);
            }
            // Hints the driver to fetch rows in chunks of 500 instead of loading the whole table.
            ps.setFetchSize(BATCH_SIZE);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID uuid;
                    try {
                        // Rows whose uuid column does not parse are skipped.
                        uuid = UUID.fromString(rs.getString("uuid"));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    if (cachedUuids.contains(uuid)) {
                        continue; // already handled through the cache
                    }
                    // When player conditions exist, this filter applies to database accounts too,
                    // so only eligible online players pass.
                    if (eligibleOnline != null && !eligibleOnline.contains(uuid)) {
                        continue;
                    }
                    double interest = computeInterest(rs.getDouble("balance"));
                    if (interest <= 0.0) {
                        continue;
                    }
                    batch.add(new InterestPayment(uuid, rs.getString("minecraftName"), interest));
                    if (batch.size() >= BATCH_SIZE) {
                        // Each flush runs on a separate borrowed connection while this result set
                        // stays open. For 1,234 qualifying rows, two full batches of 500 go here
                        // and the remaining 234 go below.
                        result = result.plus(payBatch(batch, runId, onlineUuids, notifications));
                        batch.clear();
                    }
                }
            }

            if (!batch.isEmpty()) {
                result = result.plus(payBatch(batch, runId, onlineUuids, notifications));
            }
        } catch (SQLException e) {
            // Batches flushed before the failure stay applied and remain in the returned result.
            LOGGER.error("Interest payout {}: streaming the player table failed", runId, e);
        }

        // The streamed update wrote the database directly - drop any stale cache
        // copies of online players that were not paid through the cache.
        for (UUID uuid : onlineUuids) {
            if (!cachedUuids.contains(uuid)) {
                CoinSystem.getBalanceCache().invalidate(uuid);
            }
        }
        return result;
    }

    private InterestPayoutResult payBatch(List<InterestPayment> batch,
                                          String runId,
                                          Set<UUID> onlineUuids,
                                          List<InterestPayment> notifications) {
        int paid = 0;
        double total = 0.0;
        // A cap of zero or below means no balance ceiling, which selects the plain increment
        // statement.
        double cap = BalanceRepository.getMaxBalance();
        String table = CoinSystem.getDatabaseManager().getPlayerTable();

        // Atomic increment; with a balance cap configured the new balance is clamped to the cap.
        String credited = BalanceRepository.balanceExpression("balance + ?");
        // In the capped form the placeholders are amount, cap, cap, amount, uuid. Example: balance
        // 950, interest 100, cap 1,000 gives 1,050 > 1,000, so the balance becomes 1,000.
        String updateSql = cap > 0.0
                ? "UPDATE " + table + " SET balance = CASE WHEN " + credited + " > ? THEN ? ELSE "
                + credited + " END WHERE uuid = ?"
                : "UPDATE " + table + " SET balance = " + credited + " WHERE uuid = ?";

        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(updateSql)) {
            for (InterestPayment payment : batch) {
                if (cap > 0.0) {
                    ps.setDouble(1, payment.getAmount());
                    ps.setDouble(2, cap);
                    ps.setDouble(3, cap);
                    ps.setDouble(4, payment.getAmount());
                    ps.setString(5, payment.getUuid().toString());
                } else {
                    ps.setDouble(1, payment.getAmount());
                    ps.setString(2, payment.getUuid().toString());
                }
                ps.addBatch();
            }
            // Update counts come back in the order the rows were added, so index i matches
            // batch.get(i).
            int[] updated = ps.executeBatch();

            for (int i = 0; i < updated.length; i++) {
                // A driver may report a done update as SUCCESS_NO_INFO (-2) instead of a row count.
                if (updated[i] <= 0 && updated[i] != Statement.SUCCESS_NO_INFO) {
                    continue;
                }
                InterestPayment payment = batch.get(i);
                paid++;
                total += payment.getAmount();
                // Offline accounts are credited without a message; only online ones are queued for
                // notification.
                if (onlineUuids.contains(payment.getUuid())) {
                    notifications.add(payment);
                }
            }

            // Ledger rows are inserted on the same connection right after the updates, using the
            // same counts to pick rows.
            insertLedgerRows(connection, batch, updated, runId);
        } catch (SQLException e) {
            LOGGER.error("Interest payout {}: batch update failed", runId, e);
        }
        return InterestPayoutResult.of(paid, total);
    }

    /**
     * Batched ledger inserts, one row per credited payment. Payments without an
     * update count are recorded as well.
     */
    private void insertLedgerRows(Connection connection,
                                  List<InterestPayment> batch,
                                  int[] updated,
                                  String runId) throws SQLException {
        // With the ledger disabled no rows are written, though the balance updates above stand.
        if (!TransactionLedger.isEnabled()) {
            return;
        }
        // An unset server id is stored as an empty string.
        String serverId = CoinSystem.getServerId() != null ? CoinSystem.getServerId() : "";

        String ledgerSql = "INSERT INTO " + CoinSystem.getDatabaseManager().getLedgerTable()
                + " (tx_id, reason, status, source_type, source_id, source_name," +
                " target_type, target_id, target_name, amount, tax, server_id, context)" +
                " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

        try (PreparedStatement ps = connection.prepareStatement(ledgerSql)) {
            for (int i = 0; i < batch.size(); i++) {
                // Only indices past the end of the update counts are recorded unchecked. Rows that
                // report 0 or a failure get no ledger row; a no-info result counts as updated.
                if (i < updated.length && updated[i] <= 0 && updated[i] != Statement.SUCCESS_NO_INFO) {
                    continue;
                }
                InterestPayment payment = batch.get(i);
                // Each ledger row gets its own transaction id; the shared run id goes into the
                // context column.
                ps.setString(1, TxIds.newId());
                ps.setString(2, LedgerReason.INTEREST.name());
                ps.setString(3, LedgerStatus.COMPLETED.name());
                ps.setString(4, "SYSTEM");
                ps.setString(5, null);
                ps.setString(6, "interest");
                ps.setString(7, "PLAYER");
                ps.setString(8, payment.getUuid().toString());
                ps.setString(9, payment.getName());
                ps.setDouble(10, payment.getAmount());
                ps.setDouble(11, 0.0);
                ps.setString(12, serverId);
                // The same run=<id> context format as recordInterest, so both payment paths can be
                // searched together.
                ps.setString(13, "run=" + runId);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private void recordInterest(InterestPayment payment, String runId) {
        // Writes the same reason, status, source and target values as the batched insert, with
        // zero tax.
        TransactionLedger.record(LedgerReason.INTEREST, LedgerStatus.COMPLETED,
                "SYSTEM", null, "interest",
                "PLAYER", payment.getUuid().toString(), payment.getName(),
                payment.getAmount(), 0.0, "run=" + runId);
    }

    private void finishRun(String runId, InterestPayoutResult result, double rate, List<InterestPayment> notifications) {
        // The summary line is logged only when at least one player was paid.
        if (result.getPlayersPaid() > 0) {
            LOGGER.info("Interest run {}: paid {} to {} player(s) at {}%",
                    runId, CoinApi.formatPlain(result.getTotalPaid()), result.getPlayersPaid(), rate);
        }

        // Read before switching threads; the event below still fires when notifications are off.
        boolean notify = readConfigBoolean("settings.economy.interest.notify_players", true);
        SchedulerAdapter.runSync(CoinSystem.getInstance(), () -> {
            // Fired even for a run that paid nobody.
            Bukkit.getPluginManager().callEvent(
                    new InterestPaidEvent(result.getPlayersPaid(), result.getTotalPaid(), rate, isOnlineOnly(), runId));
            if (!notify) {
                return;
            }
            for (InterestPayment payment : notifications) {
                Player player = Bukkit.getPlayer(payment.getUuid());
                // The player may have logged out since the payout, so each one is looked up and
                // checked again.
                if (player != null && player.isOnline()) {
                    new Msg(player, LanguagePath.INTEREST_RECEIVED)
                            .translateAlternateColorCodes()
                            .replace(":coins:", CoinApi.formatCurrency(payment.getAmount()))
                            .currency(payment.getAmount())
                            .send();
                }
            }
        });
    }

    /** Interest for one balance under the current configuration. */
    public double computeInterest(double balance) {
        double minBalance = readConfigDouble("settings.economy.interest.min_balance", 0.0);
        double maxBalance = readConfigDouble("settings.economy.interest.max_balance", 0.0);
        // A max_balance of zero or below disables the upper bound. Example: min 100, balance 50
        // earns 0.
        if (balance < minBalance || (maxBalance > 0.0 && balance > maxBalance)) {
            return 0.0;
        }
        double rate = readConfigDouble("settings.economy.interest.rate_percent", 1.0);
        if (rate <= 0.0) {
            return 0.0;
        }
        // Example: balance 2,500 at 1.0 percent gives 25.0; with payout_cap 20 the result is 20.
        double interest = BalanceRepository.roundCurrency(balance * rate / 100.0);
        double payoutCap = readConfigDouble("settings.economy.interest.payout_cap", 0.0);
        if (payoutCap > 0.0 && interest > payoutCap) {
            interest = payoutCap;
        }
        // Keeps the result from going below zero.
        return Math.max(0.0, interest);
    }

    // World filter and permission conditions for receiving interest.
    private boolean hasPlayerConditions() {
        // Either a configured world filter or a non-empty permission turns on per-player checks.
        return WorldFilter.isConfigured("settings.economy.interest") || !requiredPermission().isEmpty();
    }

    private boolean isPlayerEligible(Player player) {
        // The world check comes first; a player in a filtered-out world is never checked for
        // permission.
        if (!WorldFilter.allows("settings.economy.interest", player.getWorld().getName())) {
            return false;
        }
        String permission = requiredPermission();
        return permission.isEmpty() || player.hasPermission(permission);
    }

    private String requiredPermission() {
        Object raw = CoinSystem.getFileConfig().get("settings.economy.interest.permission");
        // A missing, non-string or blank value means no permission is required.
        return raw instanceof String s ? s.trim() : "";
    }

    /**
     * Reads the shared marker, seeding it with {@code "0"} when it is missing.
     * Returns null if the marker could not be read.
     */
    private String readLastRun() {
        String table = CoinSystem.getDatabaseManager().getMetaTable();
        // Returns the raw text, which claimRunIfDue passes back unchanged as the compare-and-set
        // expectation.
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection()) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT meta_value FROM " + table + " WHERE meta_key = ?")) {
                ps.setString(1, LAST_RUN_KEY);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString(1);
                    }
                }
            }
            // Seeds the row when absent so the compare-and-set below has a row to match.
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO " + table + " (meta_key, meta_value) VALUES (?, ?)")) {
                insert.setString(1, LAST_RUN_KEY);
                insert.setString(2, "0");
                insert.executeUpdate();
            } catch (SQLException ignored) {
                // Another server may have seeded it a moment earlier.
            }
            // "0" makes the next check due at once, since any current time minus 0 exceeds the
            // interval.
            return "0";
        } catch (SQLException e) {
            LOGGER.error("Failed to read the interest run marker", e);
            return null;
        }
    }

    /** Atomically claims the run: returns false if another server got there first. */
    private boolean compareAndSetLastRun(String expected, String newValue) {
        String table = CoinSystem.getDatabaseManager().getMetaTable();
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "UPDATE " + table + " SET meta_value = ? WHERE meta_key = ? AND meta_value = ?")) {
            ps.setString(1, newValue);
            ps.setString(2, LAST_RUN_KEY);
            ps.setString(3, expected);
            // Zero rows updated means another server claimed the run first.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            LOGGER.error("Failed to claim the interest run", e);
            return false;
        }
    }

    private Set<UUID> getCachedPlayerUuids() {
        // The cache is left out in network mode, where every account is credited through SQL
        // instead.
        if (CoinSystem.isNetworkMode() || !CoinSystem.isCacheActive()
                || CoinSystem.getCacheHelper() == null
                || CoinSystem.getCacheHelper().getCoinPlayerCache() == null) {
            return new HashSet<>();
        }
        // A copy, so entries added to or removed from the cache during the run do not change this
        // set.
        return new HashSet<>(CoinSystem.getCacheHelper().getCoinPlayerCache().keySet());
    }

    private boolean isEnabled() {
        return readConfigBoolean("settings.economy.interest.enabled", false);
    }

    private boolean isOnlineOnly() {
        return readConfigBoolean("settings.economy.interest.online_only", true);
    }

    private boolean readConfigBoolean(String path, boolean fallback) {
        try {
            // Any failure while reading, such as a value of the wrong type, falls back to the
            // default.
            return CoinSystem.getFileConfig().getOrElse(path, fallback);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private double readConfigDouble(String path, double fallback) {
        Object raw = CoinSystem.getFileConfig().get(path);
        // Any Number works, so an integer 2 reads as 2.0; a quoted "1.5" is not a Number and gives
        // the fallback.
        return raw instanceof Number ? ((Number) raw).doubleValue() : fallback;
    }

    private long readConfigLong(String path, long fallback) {
        Object raw = CoinSystem.getFileConfig().get(path);
        // Decimals are truncated, so 90.7 minutes becomes 90.
        return raw instanceof Number ? ((Number) raw).longValue() : fallback;
    }

    private static long parseLongOrZero(String value) {
        try {
            // Trims first; unparseable text gives 0, which makes a run due at once.
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }
}
