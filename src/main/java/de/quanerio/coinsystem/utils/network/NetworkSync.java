/*
 * Exchanges JSON messages with other servers over Redis pub/sub. Outgoing hooks publish balance
 * changes, payment notices and interest-run ids, and handleIncoming dispatches messages from other
 * servers on their "type" field. The status and transport commands each start a discovery round,
 * keyed by a random request id in the pending map. Pings gather pongs until a scheduled timeout,
 * after which the round is removed and its result is sent back to the command sender. A transport
 * round also switches this server's channel, asks peers on the old channel to follow, and collects
 * their acknowledgements before reporting. Replies, channel switches and pongs run on the main
 * thread through SchedulerAdapter.runSync, and timeouts run on a private single-thread scheduler.
 */
package de.quanerio.coinsystem.utils.network;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import org.json.JSONObject;
import de.quanerio.coinsystem.utils.SchedulerAdapter;
import de.quanerio.coinsystem.utils.cache2.BalanceCache;
import de.quanerio.coinsystem.utils.interest.InterestService;
import de.quanerio.coinsystem.utils.language.LanguagePath;
import de.quanerio.coinsystem.utils.logging.CoinLogger;
import de.quanerio.coinsystem.utils.messages.Msg;
import de.quanerio.coinsystem.utils.mysql.CoinExecutor;
import de.quanerio.coinsystem.utils.offline.OfflinePaymentQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class NetworkSync {

    private static final CoinLogger LOGGER = CoinLogger.of(NetworkSync.class);

    /**
     * Every message carries one of these values in its "type" field, and handleIncoming switches
     * on them, so all servers must use the same strings.
     */
    private static final String TYPE_BALANCE_CHANGED = "BALANCE_CHANGED";
    private static final String TYPE_PAY_NOTIFY      = "PAY_NOTIFY";
    private static final String TYPE_CHANNEL_SWITCH  = "CHANNEL_SWITCH";
    private static final String TYPE_CHANNEL_SWITCH_ACK = "CHANNEL_SWITCH_ACK";
    private static final String TYPE_PRESENCE_PING   = "PRESENCE_PING";
    private static final String TYPE_PRESENCE_PONG   = "PRESENCE_PONG";
    private static final String TYPE_INTEREST_RUN    = "INTEREST_RUN";

    /* Handled interest-run ids, so a repeated message for the same run
     * does not pay out twice on this server. */
    private final Set<String> handledInterestRuns = ConcurrentHashMap.newKeySet();
    /**
     * After an add, a set larger than this is emptied completely. Example: the 257th distinct run
     * id is added, the size check sees 257, and the set is cleared, including that id.
     */
    private static final int MAX_REMEMBERED_RUNS = 256;

    private final RedisManager redis;
    private final String serverId;

    /**
     * PRESENCE rounds turn pongs into peer entries for the status view. TRANSPORT rounds turn
     * pongs into entries in the expected set and acknowledgements into entries in acks.
     */
    private enum Kind { PRESENCE, TRANSPORT }

    /* One in-flight discovery round started from a command on this server. */
    private static final class PendingRequest {
        final Kind kind;
        final CommandSender sender;
        /**
         * Only status rounds read the page; transport rounds pass 0.
         */
        final int page;
        /**
         * For a status round this is the channel that was scanned; for a transport round it is the
         * new channel named in the result.
         */
        final String channel;
        /**
         * Keyed by server id, so a second pong from the same server replaces its entry instead of
         * adding a row.
         */
        final Map<String, PeerEntry> peers = new ConcurrentHashMap<>();
        final Set<String> expected = ConcurrentHashMap.newKeySet();
        /**
         * Only true is ever stored here; the result compares which keys are present against the
         * expected set.
         */
        final Map<String, Boolean> acks = new ConcurrentHashMap<>();

        PendingRequest(Kind kind, CommandSender sender, int page, String channel) {
            this.kind = kind;
            this.sender = sender;
            this.page = page;
            this.channel = channel;
        }
    }

    /**
     * Entries are added by the request methods, read by incoming pong and ack handling on the
     * subscriber thread, and removed on the scheduler thread, so several threads share this map.
     */
    private final Map<String, PendingRequest> pending = new ConcurrentHashMap<>();
    /**
     * One daemon thread runs every timeout in order and does not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "CoinSystem-Network-Requests");
                t.setDaemon(true);
                return t;
            });

    public NetworkSync(RedisManager redis, String serverId) {
        this.redis    = redis;
        this.serverId = serverId;
    }

    // -------------------------------------------------------------------------
    // Outgoing: balance / pay / interest hooks
    // -------------------------------------------------------------------------

    public void onBalanceChanged(UUID uuid) {
        // Only the uuid is sent; receivers drop their cached balance instead of receiving the new
        // value.
        JSONObject msg = new JSONObject();
        msg.put("type",   TYPE_BALANCE_CHANGED);
        msg.put("uuid",   uuid.toString());
        msg.put("server", serverId);
        redis.publish(msg.toString());
    }

    public void onPay(String fromName, UUID toUuid, double amount) {
        onPay(fromName, toUuid, amount, null);
    }

    public void onPay(String fromName, UUID toUuid, double amount, String txId) {
        JSONObject msg = new JSONObject();
        msg.put("type",   TYPE_PAY_NOTIFY);
        msg.put("from",   fromName);
        msg.put("to",     toUuid.toString());
        msg.put("amount", amount);
        // A null or empty tx id is left out; receivers then read "" and show the notice without
        // claiming anything.
        if (txId != null && !txId.isEmpty()) msg.put("tx", txId);
        msg.put("server", serverId);
        redis.publish(msg.toString());
    }

    /**
     * Broadcasts the id of an interest run so the other servers run the
     * matching network payout.
     */
    public void onInterestRun(String runId) {
        JSONObject msg = new JSONObject();
        msg.put("type",   TYPE_INTEREST_RUN);
        msg.put("run",    runId);
        msg.put("server", serverId);
        redis.publish(msg.toString());
    }

    // -------------------------------------------------------------------------
    // Outgoing: network status
    // -------------------------------------------------------------------------

    public void requestStatus(CommandSender sender, int page) {
        String channel = redis.getChannel();
        // asInt returns the fallback for any non-numeric value. For example, a quoted "10" in the
        // config still gives a page size of 8.
        int pageSize = asInt(CoinSystem.getNetworkFileConfig()
                .getOrElse("network.status.page_size", 8), 8);
        // Pongs are collected for this long before the reply is built.
        long timeout = asInt(CoinSystem.getNetworkFileConfig()
                .getOrElse("network.presence.ping_timeout_ms", 1200), 1200);
        new Msg(sender, LanguagePath.COMMANDS_NETWORK_STATUS_SCANNING).translateAlternateColorCodes().send();

        String requestId = UUID.randomUUID().toString();
        PendingRequest req = new PendingRequest(Kind.PRESENCE, sender, page, channel);
        /* This server always shows up — it is trivially online to itself. */
        req.peers.put(serverId, new PeerEntry(serverId, Bukkit.getOnlinePlayers().size()));
        // The round is registered before the ping goes out, so even a very fast pong finds its
        // request.
        pending.put(requestId, req);

        publishPresencePing(requestId, channel);
        // Once finishStatus removes the round, any later pongs for this request id are ignored.
        scheduler.schedule(() -> finishStatus(requestId, pageSize), timeout, TimeUnit.MILLISECONDS);
    }

    private void finishStatus(String requestId, int pageSize) {
        // Removing the entry makes the result one-shot; a null means the round has already
        // finished or shutdown has cleared it.
        PendingRequest req = pending.remove(requestId);
        if (req == null) return;

        List<PeerEntry> peers = new ArrayList<>(req.peers.values());
        if (peers.isEmpty()) {
            deliver(req.sender, Collections.singletonList(
                    LanguagePath.COMMANDS_NETWORK_STATUS_EMPTY.getText()));
            return;
        }

        List<String> lines = NetworkStatusView.renderStatus(peers, req.page, pageSize, serverId,
                req.channel,
                LanguagePath.COMMANDS_NETWORK_STATUS_HEADER.getText(),
                LanguagePath.COMMANDS_NETWORK_STATUS_ROW.getText(),
                LanguagePath.COMMANDS_NETWORK_STATUS_FOOTER.getText(),
                LanguagePath.COMMANDS_NETWORK_STATUS_SELF_MARKER.getText(),
                LanguagePath.COMMANDS_NETWORK_STATUS_PEER_MARKER.getText());
        deliver(req.sender, lines);
    }

    // -------------------------------------------------------------------------
    // Outgoing: network transport
    // -------------------------------------------------------------------------

    public void requestTransport(CommandSender sender, String newChannel) {
        // The old channel is captured before the switch, so both the ping and the switch command
        // reach peers that are still listening there.
        String oldChannel = redis.getChannel();
        long pingTimeout = asInt(CoinSystem.getNetworkFileConfig()
                .getOrElse("network.presence.ping_timeout_ms", 1200), 1200);
        long ackTimeout = asInt(CoinSystem.getNetworkFileConfig()
                .getOrElse("network.transport.ack_timeout_ms", 3000), 3000);
        new Msg(sender, LanguagePath.COMMANDS_NETWORK_TRANSPORT_SCANNING).translateAlternateColorCodes()
                .replace(":channel:", newChannel).send();

        String requestId = UUID.randomUUID().toString();
        PendingRequest req = new PendingRequest(Kind.TRANSPORT, sender, 0, newChannel);
        /* Peers answering the ping on the old channel are added to the
         * expected set as their pongs arrive. */
        req.expected.add(serverId);
        pending.put(requestId, req);

        // While this round is pending, every pong for it adds the sender to req.expected.
        publishPresencePing(requestId, oldChannel);
        // Acknowledgements are waited for only after the ping window ends, so the two timeouts add
        // up. With the defaults that is 1200 + 3000 ms before the result is sent.
        scheduler.schedule(() -> transportSwitch(requestId, oldChannel, newChannel, ackTimeout),
                pingTimeout, TimeUnit.MILLISECONDS);
    }

    private void transportSwitch(String requestId, String oldChannel, String newChannel, long ackTimeout) {
        // get rather than remove, because the round stays open to collect acknowledgements until
        // finishTransport runs.
        PendingRequest req = pending.get(requestId);
        if (req == null) return;

        /* Count ourselves as acknowledged, then switch locally and tell the
         * peers on the old channel. */
        req.acks.put(serverId, true);
        // The local switch happens first. The command then goes to oldChannel explicitly, because
        // after applyChannelSwitch the default publish target can already be the new channel.
        SchedulerAdapter.runSync(CoinSystem.getInstance(), () -> {
            CoinSystem.applyChannelSwitch(newChannel);
            JSONObject msg = new JSONObject();
            msg.put("type",    TYPE_CHANNEL_SWITCH);
            msg.put("channel", newChannel);
            msg.put("server",  serverId);
            // Peers echo this id in their acknowledgement so it can be matched to this round.
            msg.put("request", requestId);
            redis.publishTo(oldChannel, msg.toString());
        });

        // The ack timeout is counted from here, not from when the main thread actually applies the
        // switch.
        scheduler.schedule(() -> finishTransport(requestId), ackTimeout, TimeUnit.MILLISECONDS);
    }

    private void finishTransport(String requestId) {
        PendingRequest req = pending.remove(requestId);
        if (req == null) return;

        // Servers in expected that have no entry in acks are rendered with the no-response row.
        List<String> lines = NetworkStatusView.renderTransportResult(req.expected, req.acks,
                req.channel,
                LanguagePath.COMMANDS_NETWORK_TRANSPORT_RESULT_HEADER.getText(),
                LanguagePath.COMMANDS_NETWORK_TRANSPORT_ACK_ROW.getText(),
                LanguagePath.COMMANDS_NETWORK_TRANSPORT_NORESP_ROW.getText());
        deliver(req.sender, lines);
    }

    // -------------------------------------------------------------------------
    // Outgoing: presence / transport protocol messages
    // -------------------------------------------------------------------------

    private void publishPresencePing(String requestId, String channel) {
        JSONObject msg = new JSONObject();
        msg.put("type",    TYPE_PRESENCE_PING);
        msg.put("server",  serverId);
        msg.put("request", requestId);
        redis.publishTo(channel, msg.toString());
    }

    private void sendPresencePong(String requestId, String channel, int players) {
        JSONObject msg = new JSONObject();
        msg.put("type",    TYPE_PRESENCE_PONG);
        msg.put("server",  serverId);
        msg.put("request", requestId);
        // This count is shown per server in the status view.
        msg.put("players", players);
        redis.publishTo(channel, msg.toString());
    }

    // -------------------------------------------------------------------------
    // Incoming
    // -------------------------------------------------------------------------

    public void handleIncoming(String json) {
        try {
            // A parse error or a missing required field throws into the catch below, so a bad
            // message is logged and dropped.
            JSONObject msg  = new JSONObject(json);
            String    from  = msg.optString("server", "");
            /* Skip our own echoes. */
            if (serverId.equals(from)) return;

            switch (msg.optString("type", "")) {
                case TYPE_BALANCE_CHANGED: {
                    // getString throws if "uuid" is missing, and UUID.fromString throws if it is
                    // malformed; both end in the warning below.
                    UUID uuid = UUID.fromString(msg.getString("uuid"));
                    BalanceCache cache = CoinSystem.getBalanceCache();
                    // With no balance cache there is nothing to invalidate, so the message has no
                    // effect.
                    if (cache != null) cache.invalidate(uuid);
                    break;
                }
                case TYPE_PAY_NOTIFY: {
                    deliverPayNotify(msg);
                    break;
                }
                case TYPE_CHANNEL_SWITCH: {
                    handleChannelSwitch(msg);
                    break;
                }
                case TYPE_CHANNEL_SWITCH_ACK: {
                    // An acknowledgement counts only while its transport round is still pending;
                    // once finishTransport has removed the round, late ones are dropped.
                    PendingRequest req = pending.get(msg.optString("request", ""));
                    if (req != null && req.kind == Kind.TRANSPORT) req.acks.put(from, true);
                    break;
                }
                case TYPE_PRESENCE_PING: {
                    handlePresencePing(msg);
                    break;
                }
                case TYPE_PRESENCE_PONG: {
                    // A pong for an unknown or finished request id is ignored.
                    PendingRequest req = pending.get(msg.optString("request", ""));
                    if (req == null) break;
                    if (req.kind == Kind.PRESENCE) {
                        req.peers.put(from, new PeerEntry(from, msg.optInt("players", 0)));
                    } else {
                        req.expected.add(from);
                    }
                    break;
                }
                case TYPE_INTEREST_RUN: {
                    String runId = msg.optString("run", "");
                    // add returns false for an id already seen, so a repeated run is skipped.
                    if (!handledInterestRuns.add(runId)) break;
                    if (handledInterestRuns.size() > MAX_REMEMBERED_RUNS) handledInterestRuns.clear();
                    InterestService interest = CoinSystem.getInterestService();
                    // The run id is recorded even when no interest service exists, so a repeat of
                    // it is skipped as well.
                    if (interest != null) interest.runNetworkPayout(runId);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            LOGGER.warn("Ignoring malformed network message: {}", json);
        }
    }

    private void handleChannelSwitch(JSONObject msg) {
        // This throws before any task is scheduled if "channel" is missing, so a malformed switch
        // changes nothing.
        String newChannel = msg.getString("channel");
        String requestId = msg.optString("request", "");
        SchedulerAdapter.runSync(CoinSystem.getInstance(), () -> {
            CoinSystem.applyChannelSwitch(newChannel);
            // The acknowledgement goes out only after the local switch, and only for switches that
            // carried a request id.
            if (!requestId.isEmpty()) sendChannelSwitchAck(requestId, newChannel);
        });
    }

    private void sendChannelSwitchAck(String requestId, String channel) {
        JSONObject msg = new JSONObject();
        msg.put("type",    TYPE_CHANNEL_SWITCH_ACK);
        msg.put("server",  serverId);
        msg.put("request", requestId);
        msg.put("channel", channel);
        // Published on the new channel, where the initiator is already listening after its own
        // switch.
        redis.publishTo(channel, msg.toString());
    }

    private void handlePresencePing(JSONObject msg) {
        String requestId = msg.optString("request", "");
        // The pong uses the channel that is current when the main-thread task runs, not the one
        // the ping arrived on.
        SchedulerAdapter.runSync(CoinSystem.getInstance(),
                () -> sendPresencePong(requestId, redis.getChannel(), Bukkit.getOnlinePlayers().size()));
    }

    private void deliverPayNotify(JSONObject msg) {
        // "to" is required; a missing "from" shows as "?" and a missing amount as 0.0.
        UUID   toUuid   = UUID.fromString(msg.getString("to"));
        String fromName = msg.optString("from", "?");
        double amount   = msg.optDouble("amount", 0.0);
        String txId     = msg.optString("tx", "");

        SchedulerAdapter.runSync(CoinSystem.getInstance(), () -> {
            Player target = Bukkit.getPlayer(toUuid);
            // Offline recipients get nothing here, and the payment is not claimed.
            if (target == null || !target.isOnline()) return;

            /* Claim the tx id off the main thread so the notification is
             * only shown once, then send the message here. */
            if (txId.isEmpty()) {
                /* Untagged packet – display unconditionally. */
                sendPayMessage(target, fromName, amount);
                return;
            }

            CoinExecutor.run(() -> {
                // A false result means the claim was not granted here, so no notice is shown.
                boolean mine = OfflinePaymentQueue.claimByTxId(txId);
                if (!mine) return;
                // runSync drops the task while the plugin is disabling, so the claim is given back.
                if (!CoinSystem.getInstance().isEnabled()) {
                    OfflinePaymentQueue.unclaimByTxId(txId);
                    return;
                }
                /* Main thread for the actual message + player API. */
                SchedulerAdapter.runSync(CoinSystem.getInstance(), () -> {
                    // The player may have left while the claim ran, so online status is checked
                    // again and the claim is released if they are gone.
                    if (!target.isOnline()) {
                        OfflinePaymentQueue.unclaimByTxId(txId); /* give it back */
                        return;
                    }
                    sendPayMessage(target, fromName, amount);
                });
            });
        });
    }

    private void sendPayMessage(Player target, String fromName, double amount) {
        // The sender's name and the formatted amount are filled into the pay-success text.
        new Msg(target, LanguagePath.COMMANDS_PAY_TARGET_SUCCESS)
                .translateAlternateColorCodes()
                .replace(":target_name:", fromName)
                .replace(":coins:", CoinApi.formatCurrency(amount))
                .currency(amount)
                .send();
    }

    private void deliver(CommandSender sender, List<String> lines) {
        // A null or empty list sends nothing.
        if (lines == null || lines.isEmpty()) return;
        /* Send as ONE message so the reply keeps its lines consecutive in the
         * chat. */
        String block = String.join("\n", lines);
        SchedulerAdapter.runSync(CoinSystem.getInstance(), () -> {
            // A player sender who has gone offline gets no reply; other senders, such as the
            // console, always do.
            if (sender instanceof Player && !((Player) sender).isOnline()) return;
            new Msg(sender, block).translateAlternateColorCodes().send();
        });
    }

    public void shutdown() {
        // shutdownNow drops the queued timeouts, so pending finish steps never run; clearing the
        // map makes later pongs and acknowledgements find nothing.
        scheduler.shutdownNow();
        pending.clear();
    }

    private static int asInt(Object value, int fallback) {
        // Doubles are truncated and everything non-numeric gives the fallback. For example, 1500.9
        // becomes 1500 and null becomes the fallback.
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }
}
