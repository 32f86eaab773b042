// Stand-in for Bukkit's ItemMeta: an item's display name and lore.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta extends Cloneable {

    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    void setLore(List<String> lore);

    ItemMeta clone();

    /** The stand-in's only implementation. */
    class Simple implements ItemMeta {

        private String displayName;
        private List<String> lore;

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String name) {
            this.displayName = name;
        }

        @Override
        public void setLore(List<String> lore) {
            // This stub keeps the list as given, so later changes to it show here, while Bukkit
            // copies the lines.
            this.lore = lore;
        }

        @Override
        public ItemMeta clone() {
            Simple copy = new Simple();
            copy.displayName = displayName;
            copy.lore = lore;
            return copy;
        }
    }
}
