// Stand-in server (no Minecraft server can run here): a chest or player inventory of fixed size.
package standin;

import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item;
    }

    /** Puts each item in the first empty slot; what does not fit comes back by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        // Unlike Bukkit, which first tops up partial stacks of similar items and splits by maximum
        // stack size, each argument here takes one whole empty slot and is never merged or split.
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int free = firstEmpty();
            if (free == -1) {
                leftover.put(i, items[i]);
            } else {
                slots[free] = items[i];
            }
        }
        return leftover;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || slots[i].getAmount() <= 0) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** One line a filled slot: slot, material, amount, display name, lore. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < slots.length; i++) {
            ItemStack item = slots[i];
            if (item == null || item.getAmount() <= 0) {
                continue;
            }
            out.append("  [").append(i).append("] ").append(item.getType()).append(" x").append(item.getAmount());
            if (item.hasItemMeta()) {
                var meta = item.getItemMeta();
                if (meta.hasDisplayName()) {
                    out.append(" \"").append(StandInServer.strip(meta.getDisplayName())).append('"');
                }
                if (meta.hasLore()) {
                    out.append(" lore=").append(StandInServer.strip(String.join(" | ", meta.getLore())));
                }
            }
            out.append('\n');
        }
        return out.toString();
    }
}
