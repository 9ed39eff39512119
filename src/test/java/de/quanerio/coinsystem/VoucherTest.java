/*
 * Follows a voucher from withdraw to redeem. Steve gets 100 coins, withdraws 40 into a paper item
 * in his inventory and redeems it by using that slot, while a paper item with the same display
 * name but no amount key is ignored. The voucher must pay out only once, end with an amount of 0
 * and leave a single DEPOSIT_ITEM ledger row of 40. A last check runs the withdraw command object
 * directly for Tom, who is not made operator, and expects his coins and inventory unchanged.
 */
package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.logs.ledger.LedgerEntry;
import de.quanerio.coinsystem.api.logs.ledger.LedgerReason;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class VoucherTest {

    @TempDir
    Path dir;

    @Test
    void withdrawGivesAVoucherThatARightClickRedeemsOnce() {
        StandInServer server = TestServer.start(dir);
        try {
            StandInPlayer steve = server.player("Steve");
            String uuid = steve.getUniqueId().toString();
            server.run("join Steve");
            server.run("op Steve");
            server.run("updatecoins Steve 100");
            // Exactly 100 is expected, so no starter coins are added in this default setup.
            TestServer.await("Steve's 100 coins", () -> CoinApi.getBalance(uuid) == 100);

            server.run("as Steve withdraw 40");
            TestServer.awaitMessage(steve.messages, "You have withdrawn 40 Coins");
            // 100 - 40 = 60 once the withdrawal reply has arrived.
            assertEquals(60, CoinApi.getBalance(uuid));
            // Slot 0 holds the stone in hand, so the voucher goes to slot 1.
            ItemStack voucher = steve.getInventory().getItem(1);
            assertNotNull(voucher);
            assertEquals(Material.PAPER, voucher.getType());

            // An item that looks like a voucher but carries no amount key is left alone.
            ItemStack plain = new ItemStack(Material.PAPER);
            ItemMeta meta = plain.getItemMeta();
            meta.setDisplayName(voucher.getItemMeta().getDisplayName());
            plain.setItemMeta(meta);
            steve.getInventory().setItem(2, plain);
            server.run("use Steve 2");
            // The balance staying 60 and the stack keeping its single item show the plain paper
            // was not redeemed.
            assertEquals(60, CoinApi.getBalance(uuid));
            assertEquals(1, plain.getAmount());

            server.run("use Steve 1");
            TestServer.awaitMessage(steve.messages, "You have deposited 40 Coins");
            server.run("use Steve 1");
            // The second use of the same slot must not pay again: 60 + 40 = 100 after the first
            // use, and the voucher stack is then empty.
            assertEquals(100, CoinApi.getBalance(uuid));
            assertEquals(0, voucher.getAmount());
            TestServer.await("the DEPOSIT_ITEM ledger row",
                    () -> !CoinApi.getTransactions(uuid, LedgerReason.DEPOSIT_ITEM, 10).isEmpty());
            List<LedgerEntry> rows = CoinApi.getTransactions(uuid, LedgerReason.DEPOSIT_ITEM, 10);
            // A single row, so the second use wrote no ledger entry.
            assertEquals(1, rows.size());
            assertEquals(40, rows.get(0).getAmount());

            // Spigot's command map calls execute without testing the permission, so the command
            // tests it itself: a player without it keeps his coins and gets no voucher.
            StandInPlayer tom = server.player("Tom");
            server.run("join Tom");
            server.run("updatecoins Tom 50");
            // Calling execute directly skips the command map, so only the command's own permission
            // check stands between Tom and a voucher.
            server.getCommandMap().getCommand("withdraw").execute(tom, "withdraw", new String[] {"10"});
            assertEquals(50, CoinApi.getBalance(tom.getUniqueId().toString()));
            assertNull(tom.getInventory().getItem(1));
        } finally {
            server.stop();
        }
    }
}
