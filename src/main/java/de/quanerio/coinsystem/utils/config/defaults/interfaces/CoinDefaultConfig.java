/*
 * Implementations write their default keys into a config file.
 */
package de.quanerio.coinsystem.utils.config.defaults.interfaces;

public interface CoinDefaultConfig {
    void generateDefaultValues();
}
