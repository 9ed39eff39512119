/*
 * Builds one chat line for a player or command sender and sends it. The constructors fill the
 * :prefix: and :currency_singular: tokens at once. Chained calls such as currency, replace,
 * translateAlternateColorCodes and centerText then edit the stored text in the order they are
 * called. send() finally picks the singular or plural name for :currency: from the stored amount.
 * A click command turns the line into a clickable component for players, with plain text as the
 * fallback.
 */
package de.quanerio.coinsystem.utils.messages;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.utils.language.LanguagePath;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Msg {

    /**
     * The current text, which each builder call rewrites, so call order matters: centering before
     * colour translation counts '&' codes as visible characters, since stripColor only removes
     * section-sign codes.
     */
    private String message;
    private Player pl;
    private final CommandSender sender;
    /**
     * Null until currency() is called, which makes send() use the plural name.
     */
    private Double currencyAmount;
    private String clickRunCommand;


    public Msg(Player p, String text) {
        this.message = applyTokens(text);
        this.pl = p;
        this.sender = p;
    }

    public Msg(Player p, LanguagePath languagePath) {
        this.message = applyTokens(languagePath.getText());
        this.pl = p;
        this.sender = p;
    }

    public Msg(CommandSender sender, String text) {
        this.message = applyTokens(text);
        this.sender = sender;
    }

    public Msg(CommandSender sender, LanguagePath languagePath) {
        this.message = applyTokens(languagePath.getText());
        this.sender = sender;
    }


    protected String getPrefix() {
        return ChatColor.translateAlternateColorCodes('&', CoinSystem.getFileConfig().getOrElse("settings.prefix", ""));
    }

    /**
     * Runs in every constructor; :currency: is left for send() because the amount is not known
     * yet. Null text stays null.
     */
    private String applyTokens(String input) {
        if (input == null) return null;
        return input
                .replace(":prefix:", getPrefix())
                .replace(":currency_singular:", CoinApi.getCurrencyNameSingular());
    }

    public Msg currency(double amount) {
        this.currencyAmount = amount;
        return this;
    }

    public Msg replace(String before, String after) {
        this.message = this.message.replace(before, after);
        return this;
    }

    public Msg translateAlternateColorCodes() {
        this.message = ChatColor.translateAlternateColorCodes('&', this.message);
        return this;
    }

    public Msg centerText() {
        int leer;
        int max = 80;
        double off = 1.4;
        int newsize = ChatColor.stripColor(this.message).length();
        // Example: 20 visible characters give round((80 - 28) / 2) = 26 leading spaces; from 58
        // characters on the count turns negative and repeat adds nothing.
        leer = (int) Math.round((max - (off * newsize)) / 2);
        this.message = StringUtils.repeat(" ", leer) + this.message;
        return this;
    }

    public Msg addSound(Sound s, int volume, int pitch) {
        this.pl.playSound(this.pl.getLocation(), s, volume, pitch);
        return this;
    }

    public Msg clickRunCommand(String command) {
        this.clickRunCommand = command;
        return this;
    }

    public Msg send() {
        String out = this.message;
        if (out != null && out.contains(":currency:")) {
            // Only an amount of exactly 1 selects the singular; 0, 2.5 and an unset amount all get
            // the plural.
            String currencyName = (this.currencyAmount != null && this.currencyAmount == 1)
                    ? CoinApi.getCurrencyNameSingular()
                    : CoinApi.getCurrencyName();
            out = out.replace(":currency:", currencyName);
        }
        // Empty or null text sends nothing and still returns this for chaining.
        if (out == null || out.isEmpty()) return this;

        if (this.clickRunCommand != null && this.sender instanceof Player) {
            if (sendClickable(out)) return this;
        }
        this.sender.sendMessage(out);
        return this;
    }


    /**
     * Any Throwable, such as a missing Spigot chat API at runtime, yields false, so send() falls
     * back to plain text.
     */
    private boolean sendClickable(String out) {
        try {
            TextComponent component = new TextComponent(TextComponent.fromLegacyText(out));
            component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, this.clickRunCommand));
            ((Player) this.sender).spigot().sendMessage(component);
            return true;
        } catch (Throwable unsupported) {
            return false;
        }
    }

}
