/*
 * Bukkit event that hands a newly created Account to listeners; the single static HandlerList is
 * returned by both getHandlers and getHandlerList, the pair Bukkit needs to register and call
 * listeners.
 */
package de.quanerio.coinsystem.api.listeners;

import de.quanerio.coinsystem.api.accounts.Account;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after a coin account has been created.
 */
public class AccountCreateEvent extends Event {

    /**
     * Shared by every instance, so each AccountCreateEvent reaches the same registered listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Account account;

    public AccountCreateEvent(Account account) {
        this.account = account;
    }

    /** The new account. */
    public Account getAccount() { return account; }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @SuppressWarnings("unused")
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
