package de.quanerio.coinsystem.utils.interest;

import java.util.UUID;

/**
 * A player taken into an interest run: UUID and name, captured on the main thread.
 */
public final class InterestPlayer {

    private final UUID uuid;
    private final String name;

    public InterestPlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
