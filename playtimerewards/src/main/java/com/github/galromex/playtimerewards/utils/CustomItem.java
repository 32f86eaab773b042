package com.github.galromex.playtimerewards.utils;

import org.bukkit.inventory.ItemStack;

/**
 * An item that a reward hands out.
 */
public class CustomItem {

    private ItemStack item;

    /**
     * The stack is kept as given, not copied.
     */
    public CustomItem(ItemStack item) {
        this.item = item;
    }

    public ItemStack getItemStack() {
        return item;
    }
}
