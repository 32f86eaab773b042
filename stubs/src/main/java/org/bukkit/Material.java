// Stand-in for Bukkit's Material enum: a few item types, enough for GUIs and rewards.
package org.bukkit;

public enum Material {
    STONE, DIAMOND, EMERALD_BLOCK, REDSTONE_BLOCK;

    public static Material matchMaterial(String name) {
        for (Material m : values()) {
            // Unlike Bukkit, spaces don't become underscores, so "emerald block" gives null.
            if (m.name().equalsIgnoreCase(name.trim())) {
                return m;
            }
        }
        return null;
    }
}
