package de.quanerio.coinsystem.utils.config;

import com.electronwill.nightconfig.core.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Normalizes option order in loaded config maps: the section's `_comment`
 * entry comes first, and each option is directly preceded by its matching
 * `_option` comment entry. Otherwise the original key order is kept.
 *
 * <p>Example of the resulting order:
 * <pre>
 *     config:
 *       _comment: Section info
 *       _option1: commentInfo
 *       option1: 6
 *       _option2: commentInfo
 *       option2: 7
 * </pre>
 */
public final class ConfigOrder {

    private ConfigOrder() {}

    /**
     * Recursively normalizes the passed config (sub-sections via
     * `{@link Config#valueMap()}`).
     *
     * <p>The key/value pairs are first collected in order into a new
     * {@link LinkedHashMap}; the config's value map is then cleared and
     * refilled with the ordered entries.
     */
    public static void normalize(Config config) {
        // A null config is left as it is and nothing is thrown.
        if (config == null) {
            return;
        }

        Map<String, Object> map = config.valueMap();
        LinkedHashMap<String, Object> ordered = new LinkedHashMap<>();

        // The section comment always goes first.
        Object sectionComment = map.get("_comment");
        if (sectionComment != null) {
            ordered.put("_comment", sectionComment);
        }

        // Iterates a snapshot of the keys. Keys starting with "_" are placed only beside their
        // option or by the pass below.
        for (String key : new ArrayList<>(map.keySet())) {
            // • `_comment` is processed separately above
            // • `_option` comments are placed together with their option
            if (key.startsWith("_")) {
                continue;
            }

            Object comment = map.get("_" + key);
            if (comment != null) {
                ordered.put("_" + key, comment);
            }
            ordered.put(key, map.get(key));
        }

        // Safety net: keeps comment entries without a matching option.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // putIfAbsent leaves entries that are already placed where they are and appends
            // orphaned "_" entries at the end, so no entry is lost.
            ordered.putIfAbsent(entry.getKey(), entry.getValue());
        }

        // Refill the original map so the config keeps its own instance -
        // nested sections are normalized recursively below.
        map.clear();
        // Once the map is cleared, ordered holds the only full copy, so it must be complete before
        // this point.
        map.putAll(ordered);

        // Recursion
        for (Object value : map.values()) {
            // Sub-sections are reordered after their parent is refilled. Other values, lists
            // included, are not touched.
            if (value instanceof Config) {
                normalize((Config) value);
            }
        }
    }
}
