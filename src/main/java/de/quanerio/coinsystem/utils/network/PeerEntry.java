package de.quanerio.coinsystem.utils.network;

/**
 * A server that answered the presence ping, with its online player count.
 */
public final class PeerEntry {

    private final String serverId;
    private final int playerCount;

    public PeerEntry(String serverId, int playerCount) {
        this.serverId = serverId;
        this.playerCount = playerCount;
    }

    public String getServerId() {
        return serverId;
    }

    public int getPlayerCount() {
        return playerCount;
    }
}
