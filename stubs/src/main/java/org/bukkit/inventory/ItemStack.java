// Stand-in for Bukkit's ItemStack: an amount of one material with its display meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private final int amount;
    private ItemMeta meta = new ItemMeta.Simple();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public ItemMeta getItemMeta() {
        return meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Bukkit accepts null here to clear the meta, but in this stub null fails at clone, and
        // the answer is always true.
        this.meta = itemMeta.clone();
        return true;
    }

    @Override
    public String toString() {
        String name = meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "";
        return type + " x" + amount + name;
    }
}
