// Stand-in for a server's inventories: a player's own or one made with Bukkit.createInventory.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements PlayerInventory {

    private final String title;
    private final ItemStack[] items;
    final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(String title, int size) {
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    @Override
    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    /** Items go into the first free slots; what doesn't fit is answered back. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            // Each stack takes a whole empty slot; Bukkit first merges into matching stacks.
            int free = java.util.Arrays.asList(items).indexOf(null);
            if (free < 0) {
                left.put(i, add[i]);
            } else {
                items[free] = add[i];
            }
        }
        return left;
    }

    /** The title and the filled slots, as the stand-in prints an opened inventory. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("\"" + title + "\"");
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                sb.append(" | ").append(i).append(": ").append(items[i]);
            }
        }
        return sb.toString();
    }
}
