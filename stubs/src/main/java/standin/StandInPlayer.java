// Stand-in server (no Minecraft server can run here): a player with offline-mode UUID, op flag, permissions and an inventory.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInPlayerInventory inventory;
    private final Set<String> permissions = new HashSet<>();
    /** Every message this player was sent, colour codes stripped. */
    public final List<String> messages = new ArrayList<>();
    private boolean op;
    boolean online;
    boolean played;
    private View openView;

    public StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventory = new StandInPlayerInventory(this);
        // Every player starts holding one stone, which a real new player does not.
        inventory.setItemInMainHand(new ItemStack(Material.STONE));
    }

    @Override
    public void sendMessage(String message) {
        String plain = StandInServer.strip(message);
        synchronized (messages) {
            messages.add(plain);
        }
        server.print("[" + name + "] " + plain);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPermission(String node) {
        // An op passes any node here, even one declared with default false, which Bukkit denies to
        // ops.
        return op || permissions.contains(node);
    }

    public void addPermission(String node) {
        permissions.add(node);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return played;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public World getWorld() {
        return server.getWorld();
    }

    @Override
    public Location getLocation() {
        return new Location(server.getWorld());
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        // With nothing open, Bukkit's top inventory is the crafting grid; here it is the player's
        // own inventory, which StandInServer.click uses to tell that nothing is open.
        return openView != null ? openView : new View(inventory, "Crafting");
    }

    /** Opens the inventory in a view and prints its title and filled slots. */
    @Override
    public InventoryView openInventory(Inventory top) {
        if (openView != null) {
            closeInventory();
        }
        String title = top instanceof StandInInventory ? ((StandInInventory) top).getTitle() : "";
        // No InventoryOpenEvent is called, unlike Bukkit.
        openView = new View(top, title);
        server.print("[" + name + "] opened \"" + StandInServer.strip(title) + "\"\n"
                + (top instanceof StandInInventory ? ((StandInInventory) top).describe() : ""));
        return openView;
    }

    /** Closes the open view and fires InventoryCloseEvent. */
    @Override
    public void closeInventory() {
        View view = openView;
        if (view != null) {
            openView = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        }
    }

    /**
     * Plays nothing.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                StringBuilder text = new StringBuilder();
                for (BaseComponent component : components) {
                    text.append(component.toLegacyText());
                }
                StandInPlayer.this.sendMessage(text.toString());
            }
        };
    }

    /** The view of an open inventory. */
    private final class View implements InventoryView {
        private final Inventory top;
        private final String title;

        View(Inventory top, String title) {
            this.top = top;
            this.title = title;
        }

        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public HumanEntity getPlayer() {
            return StandInPlayer.this;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }
}
