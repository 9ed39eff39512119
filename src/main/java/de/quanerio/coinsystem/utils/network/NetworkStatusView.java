package de.quanerio.coinsystem.utils.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Pure rendering helpers for the network status pager and the post-transport
 * result view. No I/O.
 */
public final class NetworkStatusView {

    private NetworkStatusView() {
    }

    /**
     * Render a page worth of entries from the registry snapshot.
     *
     * @param entries       full registry snapshot (will not be mutated)
     * @param page          1-based page number, clamped to the valid range
     * @param pageSize      entries per page (values below 1 are treated as 1)
     * @param selfServerId  this server's id (used to pick the self marker)
     * @param selfChannel   channel name to embed in the header
     * @param headerFmt     contains placeholders :count: :page: :pages: :channel:
     * @param rowFmt        contains placeholders :marker: :server: :players:
     * @param footerFmt     contains placeholders :page: :pages: :next:, only added when there is more than one page
     * @param selfMarker    rendered for the entry whose id == selfServerId
     * @param otherMarker   rendered for all other entries
     */
    public static List<String> renderStatus(
            List<PeerEntry> entries,
            int page,
            int pageSize,
            String selfServerId,
            String selfChannel,
            String headerFmt,
            String rowFmt,
            String footerFmt,
            String selfMarker,
            String otherMarker) {

        // Sorts a new list, leaving the caller's list untouched. Case-insensitive order keeps page
        // contents stable between calls.
        List<PeerEntry> sorted = entries.stream()
                .sorted(Comparator.comparing(PeerEntry::getServerId, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());

        int total = sorted.size();
        int safePageSize = Math.max(1, pageSize);
        // With 23 entries and 10 per page, ceil(2.3) gives 3 pages. An empty list still counts as
        // 1 page, so the header is always rendered.
        int totalPages = Math.max(1, (int) Math.ceil((double) total / safePageSize));
        // Out-of-range requests such as 0 or 99 land on page 1 or 3 in that example.
        int currentPage1Based = clamp(page, 1, totalPages);
        // For page 3 of 23 entries, the range is indices 20 to min(30, 23) = 23, so 3 rows are
        // shown.
        int firstIndex = (currentPage1Based - 1) * safePageSize;
        int lastIndex = Math.min(firstIndex + safePageSize, total);

        List<String> lines = new ArrayList<>();
        lines.add(headerFmt
                .replace(":count:", Integer.toString(total))
                .replace(":page:", Integer.toString(currentPage1Based))
                .replace(":pages:", Integer.toString(totalPages))
                .replace(":channel:", selfChannel));

        for (int i = firstIndex; i < lastIndex; i++) {
            PeerEntry entry = sorted.get(i);
            // The self match is exact and case-sensitive, unlike the sort order.
            String marker = entry.getServerId().equals(selfServerId) ? selfMarker : otherMarker;
            lines.add(rowFmt
                    .replace(":marker:", marker)
                    .replace(":server:", entry.getServerId())
                    .replace(":players:", Integer.toString(entry.getPlayerCount())));
        }

        if (totalPages > 1) {
            // wraps around to the first page after the last one
            int nextPage = (currentPage1Based % totalPages) + 1;
            lines.add(footerFmt
                    .replace(":page:", Integer.toString(currentPage1Based))
                    .replace(":pages:", Integer.toString(totalPages))
                    .replace(":next:", Integer.toString(nextPage)));
        }
        return lines;
    }

    /**
     * Render the result of a post-transport ack pass.
     *
     * @param peers      entries we broadcast to (the targets)
     * @param ackByPeer  serverId → true if the peer acked
     * @param selfChannel channel name
     */
    public static List<String> renderTransportResult(
            Set<String> peers,
            Map<String, Boolean> ackByPeer,
            String selfChannel,
            String headerFmt,
            String okRowFmt,
            String missingRowFmt) {

        // Takes the union of targets and ack senders, so an ack from a peer not in peers still
        // appears and counts toward :total:. Ids differing only in case merge into one, keeping
        // the spelling added first.
        TreeSet<String> sorted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        sorted.addAll(peers);
        sorted.addAll(ackByPeer.keySet());

        // Only an explicit TRUE counts as acked. A false, a null or a missing entry lists the peer
        // as missing. Acks are looked up ignoring case too, like the merge above.
        TreeMap<String, Boolean> acks = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        acks.putAll(ackByPeer);
        List<String> ok = sorted.stream()
                .filter(s -> Boolean.TRUE.equals(acks.get(s)))
                .collect(Collectors.toList());
        List<String> missing = sorted.stream()
                .filter(s -> !ok.contains(s))
                .collect(Collectors.toList());

        List<String> lines = new ArrayList<>();
        lines.add(headerFmt
                .replace(":ok:", Integer.toString(ok.size()))
                .replace(":total:", Integer.toString(sorted.size()))
                .replace(":channel:", selfChannel));
        for (String peer : ok) {
            lines.add(okRowFmt.replace(":server:", peer));
        }
        for (String peer : missing) {
            lines.add(missingRowFmt.replace(":server:", peer));
        }
        return lines;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
