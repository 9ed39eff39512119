// Stand-in for PlaceholderAPI (no registry here serves it): only what CoinSystem calls.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** Replaces each %identifier_params% whose expansion is registered and answers non-null. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
