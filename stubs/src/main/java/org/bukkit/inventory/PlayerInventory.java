// Stand-in for Bukkit's PlayerInventory: a player's own items.
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory extends Inventory {

    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
