/*
 * Loads YAML GUI templates from guis/ and builds one inventory per template for each holder. The
 * GLOBAL holder is built when it is registered, a PLAYER holder when that player joins, and all of
 * them again on reload. A registered HolderInstanceInfo maps a source to the guiHolder that
 * supplies placeholders and receives each GUI under the file name between the prefix and .egf.
 * Every built GUI is kept in built, and onClick scans that list by inventory identity. There it
 * cancels clicks on template slots and runs the guiFunction named for the slot. reloadPreGuis
 * closes and resets the old GUIs before it rebuilds.
 */
package com.github.galromex.playtimerewards.main;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Builds GUIs from the templates in the data folder's guis/ folder: "p_NAME.egf" gives each
 * PLAYER holder a GUI named NAME, "g_NAME.egf" the GLOBAL holder. A template has a title, a size
 * and items by slot (material, name, lore, function); the holder's placeholders are filled in.
 */
public class GUIManager implements Listener {

    /**
     * Owns built GUIs; getPlaceholders is read once per build, and addGui is called once per
     * matching template file.
     */
    public interface guiHolder {
        Map<String, GUI> getGuis();

        Map<String, String> getPlaceholders();

        void addGui(String internalName, GUI Gui);
    }

    /**
     * Finds the holder of a modifier's GUIs from a source, e.g. a player's UUID.
     */
    public abstract class HolderInstanceInfo {
        /**
         * buildGuis passes null as the source for GLOBAL and the player's UUID for PLAYER.
         */
        abstract guiHolder getInstance(Object source);
    }

    /**
     * Code that a template item runs when it is clicked; it registers itself under its name.
     */
    public abstract class guiFunction {
        /**
         * Registers itself when it is constructed, so a later function with the same name replaces
         * the earlier one.
         */
        public guiFunction(String name) {
            functions.put(name, this);
        }

        protected abstract void exec(InventoryClickEvent e, Object[] args);
    }

    public class GUI {

        private final Inventory inv;
        /**
         * The template's items keyed by slot number; a click on any of these slots is cancelled.
         */
        private final Map<Integer, ItemStack> items = new HashMap<>();
        /**
         * Holds entries only for slots whose template gives a function key.
         */
        private final Map<Integer, String> slotFunctions = new HashMap<>();

        private GUI(FileConfiguration fc, Map<String, String> placeholders) {
            // Size defaults to 27 and the title to an empty string; the title and the item texts
            // get placeholders filled in.
            inv = Bukkit.createInventory(null, fc.getInt("size", 27), fill(fc.getString("title", ""), placeholders));
            ConfigurationSection cs = fc.getConfigurationSection("items");
            // A template without an items section builds an empty inventory.
            for(String slot : cs == null ? new ArrayList<String>() : cs.getKeys(false)) {
                // The material name is matched through Bukkit, with STONE used when the key is
                // absent.
                ItemStack is = new ItemStack(Material.matchMaterial(cs.getString(slot + ".material", "STONE")));
                ItemMeta meta = is.getItemMeta();
                meta.setDisplayName(fill(cs.getString(slot + ".name", ""), placeholders));
                List<String> lore = new ArrayList<>();
                for(String line : cs.getStringList(slot + ".lore"))
                    lore.add(fill(line, placeholders));
                meta.setLore(lore);
                is.setItemMeta(meta);
                // Slot keys must be whole numbers; Integer.parseInt throws on anything else.
                items.put(Integer.parseInt(slot), is);
                if(cs.getString(slot + ".function") != null)
                    slotFunctions.put(Integer.parseInt(slot), cs.getString(slot + ".function"));
            }
            reset();
        }

        /**
         * Clears first so that items players put into free slots are removed, then puts back the
         * template's own ItemStack objects.
         */
        private void reset() {
            inv.clear();
            for(Integer slot : items.keySet())
                inv.setItem(slot, items.get(slot));
        }

        public void openInventory(Player p) {
            p.openInventory(inv);
        }

        /**
         * Closes the GUI for whoever has it open and clears what was put into it.
         */
        public void delete() {
            // Viewers are closed before the reset, so nobody is looking at the inventory while it
            // is cleared.
            for(HumanEntity h : inv.getViewers())
                h.closeInventory();
            reset();
        }

        private void click(InventoryClickEvent e) {
            // Clicks on free slots pass through, so players can place items there.
            if(!items.containsKey(e.getSlot()))
                return;
            e.setCancelled(true);
            // The click stays cancelled even when the slot has no function or the name matches no
            // registered function; functions receive an empty argument array.
            guiFunction f = functions.get(slotFunctions.get(e.getSlot()));
            if(f != null)
                f.exec(e, new Object[0]);
        }
    }

    private JavaPlugin main;
    /**
     * Keyed by the modifier name; buildGuis relies on the names GLOBAL and PLAYER.
     */
    private Map<String, HolderInstanceInfo> modifiers = new HashMap<>();
    private Map<String, guiFunction> functions = new HashMap<>();
    /**
     * Every GUI built since the last reload; onClick searches it, and reloadPreGuis empties it.
     */
    private List<GUI> built = new ArrayList<>();

    public GUIManager(JavaPlugin main) {
        this.main = main;
        // Registering here makes onJoin and onClick active as soon as the manager is constructed.
        main.getServer().getPluginManager().registerEvents(this, main);
    }

    public void addModifier(String name, HolderInstanceInfo info) {
        modifiers.put(name, info);
        // Only GLOBAL is built at registration; PLAYER holders are built on join or on reload.
        if(name.equals("GLOBAL"))
            buildGuis(name, null);
    }

    /**
     * Builds the GUIs of the GLOBAL holder and of every online player anew from the templates.
     */
    public void reloadPreGuis() {
        for(GUI g : built)
            g.delete();
        built.clear();
        buildGuis("GLOBAL", null);
        for(Player p : Bukkit.getOnlinePlayers())
            buildGuis("PLAYER", p.getUniqueId());
    }

    private void buildGuis(String modifier, Object source) {
        if(!modifiers.containsKey(modifier))
            return;
        guiHolder holder = modifiers.get(modifier).getInstance(source);
        // The first letter lower-cased plus an underscore: GLOBAL gives g_ and PLAYER gives p_.
        String prefix = modifier.substring(0, 1).toLowerCase() + "_";
        File[] files = new File(main.getDataFolder(), "guis").listFiles((dir, n) -> n.startsWith(prefix) && n.endsWith(".egf"));
        // listFiles returns null when the guis folder is missing, which builds nothing.
        for(File f : files == null ? new File[0] : files) {
            GUI g = new GUI(YamlConfiguration.loadConfiguration(f), holder.getPlaceholders());
            built.add(g);
            // Strips the two-character prefix and the four-character .egf, so p_menu.egf is added
            // as menu.
            holder.addGui(f.getName().substring(2, f.getName().length() - 4), g);
        }
    }

    /**
     * Keys are replaced literally in HashMap order, so a value that contains another key may or
     * may not be replaced again.
     */
    private static String fill(String s, Map<String, String> placeholders) {
        for(String key : placeholders.keySet())
            s = s.replace(key, placeholders.get(key));
        return s;
    }

    /**
     * MONITOR runs after listeners of lower priority, such as Listeners.onJoin at the default, so
     * that player's data can already exist.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        buildGuis("PLAYER", e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        for(GUI g : built) {
            // Matches by identity, so only the exact Inventory object of a built GUI counts;
            // clicks in the player's own inventory match nothing.
            if(g.inv == e.getClickedInventory()) {
                g.click(e);
                return;
            }
        }
    }
}
