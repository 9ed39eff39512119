// Stand-in server (no Minecraft server can run here): a player's 36 slots, the held one being the main hand.
package standin;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private int heldSlot;

    public StandInPlayerInventory(Player owner) {
        super(owner, 36, owner.getName());
    }

    @Override
    public ItemStack getItemInMainHand() {
        return getItem(heldSlot);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        this.heldSlot = slot;
    }
}
