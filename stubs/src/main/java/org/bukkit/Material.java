// Stand-in for Bukkit's Material enum: a few item types, enough for GUIs and rewards.
package org.bukkit;

public enum Material {
    AIR, STONE, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, PAPER, EMERALD_BLOCK, REDSTONE_BLOCK, BARRIER;

    public static Material matchMaterial(String name) {
        for (Material m : values()) {
            if (m.name().equalsIgnoreCase(name.trim())) {
                return m;
            }
        }
        return null;
    }
}
