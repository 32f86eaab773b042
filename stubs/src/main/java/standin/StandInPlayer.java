// Stand-in for a connected player of a Bukkit server; it stays known (with its statistics) across quit and rejoin,
// and the server keeps it on disk from one run to the next.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.json.simple.JSONObject;

public class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Map<Statistic, Integer> statistics = new ConcurrentHashMap<>();
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final StandInInventory inventory;
    private volatile String displayName;
    volatile Location location;
    private InventoryView openView;

    public StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.displayName = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Each new player, and each one read back from disk, starts at 0, 64, 0 in the world named
        // world, unlike Bukkit, which restores the saved position.
        this.location = new Location(server.getWorld("world"), 0, 64, 0, 0, 0);
        this.inventory = new StandInInventory(name, 36) {
            @Override
            public java.util.HashMap<Integer, ItemStack> addItem(ItemStack... items) {
                for (ItemStack item : items) {
                    server.print("[" + StandInPlayer.this.name + "] received " + item);
                }
                return super.addItem(items);
            }
        };
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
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
    public void sendMessage(String message) {
        // The message only goes to the server output, tagged with the player's name, where Bukkit
        // sends it to the player's client.
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String node) {
        return permissions.contains(node);
    }

    void grant(String node) {
        permissions.add(node);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        return statistics.getOrDefault(statistic, 0);
    }

    @Override
    public void setStatistic(Statistic statistic, int newValue) {
        // A negative value is stored as 0 here, where Bukkit throws IllegalArgumentException, so
        // decrementStatistic also stops at 0.
        statistics.put(statistic, Math.max(0, newValue));
    }

    @Override
    public void decrementStatistic(Statistic statistic, int amount) {
        setStatistic(statistic, getStatistic(statistic) - amount);
    }

    /** The player as the server keeps it on disk: name and statistics. */
    @SuppressWarnings("unchecked")
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("stats", new JSONObject(statistics));
        return json;
    }

    /** One server tick of play. */
    void countTick() {
        statistics.merge(Statistic.PLAY_ONE_MINUTE, 1, Integer::sum);
        statistics.merge(Statistic.PLAY_ONE_TICK, 1, Integer::sum);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public synchronized InventoryView openInventory(Inventory top) {
        closeInventory();
        final HumanEntity self = this;
        openView = new InventoryView() {
            @Override
            public Inventory getTopInventory() {
                return top;
            }

            @Override
            public HumanEntity getPlayer() {
                return self;
            }
        };
        ((StandInInventory) top).viewers.add(this);
        server.print("[" + name + "] opened inventory " + top);
        return openView;
    }

    @Override
    public synchronized InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public synchronized void closeInventory() {
        if (openView != null) {
            ((StandInInventory) openView.getTopInventory()).viewers.remove(this);
            server.print("[" + name + "] closed inventory");
            openView = null;
        }
    }
}
