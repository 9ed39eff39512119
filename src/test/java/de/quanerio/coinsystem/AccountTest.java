/*
 * Drives the plugin through console and player commands on one test server shared by both tests,
 * checking admin account management (create, list, deposit, withdraw, delete, info) and the /bank
 * flow between wallet and bank account. The server starts once before all tests in a static temp
 * folder and stops after them, so accounts and players from one test remain for the next.
 * Assertions either wait for exact console or player messages or read state back through
 * CoinSystemAPI.
 */
package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quanerio.coinsystem.api.CoinSystemAPI;
import de.quanerio.coinsystem.api.accounts.Account;
import de.quanerio.coinsystem.api.accounts.AccountType;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

// By name: the admin test expects no account yet, before /bank creates one.
@TestMethodOrder(MethodOrderer.MethodName.class)
class AccountTest {

    @TempDir
    static Path dir;

    private static StandInServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start(dir);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void adminCreatesListsMovesAndDeletesAccounts() {
        // The console's received messages, which each awaitMessage below searches for the expected
        // line.
        List<String> console = server.getConsole().messages;
        CoinSystemAPI api = CoinSystemAPI.get();
        server.run("coinaccount list");
        TestServer.awaitMessage(console, "No accounts found.");

        server.run("coinaccount create Treasury SERVER");
        TestServer.awaitMessage(console, "Account Treasury (SERVER) has been created.");
        // The same name with a different type is still refused, so names are unique across types.
        server.run("coinaccount create Treasury BANK");
        TestServer.awaitMessage(console, "An account named Treasury already exists.");
        // PLAYER is not accepted by this command, so no account named Someone appears, as the
        // isEmpty check below confirms.
        server.run("coinaccount create Someone PLAYER");
        TestServer.awaitMessage(console, "Invalid account type PLAYER.");
        // A GROUP account takes a third argument, which the info view later shows as its owner.
        server.run("coinaccount create Guild GROUP towns:north");
        assertEquals(AccountType.GROUP, api.getAccountByName("Guild").orElseThrow().getType());
        assertTrue(api.getAccountByName("Someone").isEmpty());

        // Two accounts, Treasury and Guild, since the refused creates added none.
        server.run("coinaccount list");
        TestServer.awaitMessage(console, "Accounts (2):");
        TestServer.awaitMessage(console, "Treasury » SERVER, 0 coins");
        // The lower-case filter still matches the GROUP account, so only Guild is counted.
        server.run("coinaccount list group");
        TestServer.awaitMessage(console, "Accounts (1):");

        server.run("coinaccount deposit Treasury 50");
        TestServer.awaitMessage(console, "Deposited 50 Coins into account Treasury.");
        // 80 exceeds the 50 balance, so the withdrawal is refused and the balance stays 50.
        server.run("coinaccount withdraw Treasury 80");
        TestServer.awaitMessage(console, "The account Treasury cannot afford 80 Coins.");
        // No message is awaited here; the balance read right after shows the negative deposit
        // changed nothing.
        server.run("coinaccount deposit Treasury -5");
        assertEquals(50, balance("Treasury"));

        // Deletion needs a zero balance, and 50 is still held.
        server.run("coinaccount delete Treasury");
        TestServer.awaitMessage(console, "The account Treasury must be empty before it can be deleted.");
        server.run("coinaccount info Treasury");
        // A console sender gets the info as one text line, with - where there is no owner.
        TestServer.awaitMessage(console, "Account Treasury » type SERVER, owner -, balance 50 Coins");

        // A player gets the info as an inventory view.
        server.run("join Carl");
        // Operator status gives Carl access to the admin command.
        server.run("op Carl");
        server.run("as Carl coinaccount info Guild");
        InventoryView view = server.player("Carl").getOpenInventory();
        assertEquals("Account » Guild", ChatColor.stripColor(view.getTitle()));
        // The third lore line of the item in slot 11 carries the owner given at creation.
        assertEquals("» Owner: towns:north", ChatColor.stripColor(view.getTopInventory().getItem(11).getItemMeta().getLore().get(2)));
        // In a one-row view the default slots 11, 13 and 15 move to 2, 4 and 6.
        CoinSystem.getInventoryFileConfig().set("account.info.size", 9);
        server.run("as Carl coinaccount info Guild");
        view = server.player("Carl").getOpenInventory();
        assertEquals(9, view.getTopInventory().getSize());
        assertEquals(Material.EMERALD_BLOCK, view.getTopInventory().getItem(2).getType());
        // Restored to 27 so later commands see the default layout again.
        CoinSystem.getInventoryFileConfig().set("account.info.size", 27);

        // Emptying the account is what lets the delete below succeed.
        server.run("coinaccount withdraw Treasury 50");
        TestServer.awaitMessage(console, "Withdrew 50 Coins from account Treasury.");
        server.run("coinaccount delete Treasury");
        TestServer.awaitMessage(console, "Account Treasury has been deleted.");
        // The API no longer finds it either, not just the command output.
        assertTrue(api.getAccountByName("Treasury").isEmpty());
        server.run("coinaccount info Treasury");
        TestServer.awaitMessage(console, "The account Treasury was not found.");
    }

    @Test
    void bankMovesCoinsBetweenWalletAndBankAccount() {
        CoinSystemAPI api = CoinSystemAPI.get();
        server.run("join Dora");
        // Only this permission is granted, unlike Carl, who is op.
        server.run("perm Dora system.commands.bank");
        server.run("updatecoins Dora 100");
        StandInPlayer dora = server.player("Dora");
        UUID id = dora.getUniqueId();

        // The first use creates the bank account.
        server.run("as Dora bank");
        TestServer.awaitMessage(dora.messages, "Your bank balance is 0 Coins.");
        server.run("as Dora bank deposit 30");
        TestServer.awaitMessage(dora.messages, "You deposited 30 Coins into your bank. New bank balance: 30.");
        // The wallet holds 70 after the first deposit, so 100 is refused.
        server.run("as Dora bank deposit 100");
        TestServer.awaitMessage(dora.messages, "You cannot afford to deposit 100 Coins.");
        // The bank holds 30, so 50 is refused; both refusals leave wallet 70 and bank 30.
        server.run("as Dora bank withdraw 50");
        TestServer.awaitMessage(dora.messages, "Your bank cannot afford 50 Coins.");
        assertEquals(70, api.getBalance(id));
        assertEquals(30, api.getOrCreateBankAccount(id).getBalance());

        // 10 moves back: wallet 70 + 10 = 80, bank 30 - 10 = 20.
        server.run("as Dora bank withdraw 10");
        TestServer.awaitMessage(dora.messages, "You withdrew 10 Coins from your bank. New bank balance: 20.");
        assertEquals(80, api.getBalance(id));
        assertEquals(20, api.getOrCreateBankAccount(id).getBalance());
        server.run("as Dora bank");
        TestServer.awaitMessage(dora.messages, "Your bank balance is 20 Coins.");
    }

    private static double balance(String account) {
        // Throws if the account does not exist, failing the test instead of reporting 0.
        return CoinSystemAPI.get().getAccountByName(account).map(Account::getBalance).orElseThrow();
    }
}
