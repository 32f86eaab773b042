// Stand-in for a Bukkit server (the host program): loads plugins, runs the main thread at 20 ticks
// a second, and takes console lines that play the part of players and of the console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class StandInServer implements Server {

    private static final StringBuffer[] LOG = {new StringBuffer()};

    private final File folder;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(scheduler);
    private final Map<String, StandInPlayer> known = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, Object[]> commands = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final StringBuffer log = new StringBuffer();
    private volatile boolean running = true;
    private WebStandIn web;

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    public StandInServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        server.start(false);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            server.run(line);
        }
        if (server.running) {
            server.run("stop");
        }
        System.exit(0);
    }

    /** Starts the main thread, which loads and enables the plugins of ./plugins (and of the classpath, for tests). */
    public void start(boolean fromClasspath) throws Exception {
        synchronized (LOG) {
            if (!(System.out instanceof Tee)) {
                System.setOut(new Tee(System.out));
                System.setErr(new Tee(System.err));
            }
            LOG[0] = log;
        }
        Bukkit.setServer(this);
        loadPlayers();
        if (System.getProperty("standin.web") != null) {
            web = new WebStandIn(new File(System.getProperty("standin.web")));
        }
        Thread main = new Thread(() -> {
            try {
                loadPlugins(fromClasspath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            started.countDown();
            loop();
        }, "Server thread");
        main.start();
        started.await();
    }

    private void loop() {
        while (running) {
            long begin = System.nanoTime();
            scheduler.tick();
            for (StandInPlayer p : online) {
                p.countTick();
            }
            long rest = 50 - (System.nanoTime() - begin) / 1_000_000;
            try {
                Thread.sleep(Math.max(1, rest));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void loadPlugins(boolean fromClasspath) throws Exception {
        List<JavaPlugin> loaded = new ArrayList<>();
        // Plugins are enabled in the order the jars are listed, then the classpath ones, with no
        // sorting by the depend and softdepend entries that Bukkit honours.
        File[] jars = new File(folder, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            loaded.add(load(loader, loader.findResource("plugin.yml")));
        }
        if (fromClasspath) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
                loaded.add(load(loader, url));
            }
        }
        for (JavaPlugin plugin : loaded) {
            print("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                System.err.println("Error occurred while enabling " + plugin.getName());
                e.printStackTrace();
                pluginManager.disablePlugin(plugin);
            }
        }
    }

    private JavaPlugin load(ClassLoader loader, URL descriptionUrl) throws Exception {
        PluginDescriptionFile desc;
        try (InputStream in = descriptionUrl.openStream()) {
            desc = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(desc.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, desc, new File(new File(folder, "plugins"), desc.getName()));
        pluginManager.plugins.put(desc.getName(), plugin);
        for (String name : desc.getCommands().keySet()) {
            Command cmd = new Command(name, desc.getAliases(name));
            commands.put(name.toLowerCase(), new Object[] {plugin, cmd});
            for (String alias : cmd.getAliases()) {
                commands.put(alias.toLowerCase(), new Object[] {plugin, cmd});
            }
        }
        return plugin;
    }

    /** Runs one console line on the main thread and waits until it is done. */
    public void run(String line) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        scheduler.runTask(null, () -> {
            try {
                handle(line.trim());
            } finally {
                done.countDown();
            }
        });
        done.await(30, TimeUnit.SECONDS);
    }

    private void handle(String line) {
        boolean cancelled = line.startsWith("cancelled ");
        if (cancelled) {
            line = line.substring("cancelled ".length());
        }
        String[] w = line.split(" +", 3);
        String rest = w.length > 2 ? w[2] : "";
        if (line.isEmpty()) {
            return;
        } else if (w[0].equals("stop")) {
            stop();
            return;
        } else if (w.length >= 2 && w[1].startsWith("/")) {
            StandInPlayer p = online(w[0]);
            if (p != null) {
                p.performCommand(line.substring(w[0].length()).trim());
            }
            return;
        } else if (w.length < 2 || !Arrays.asList("join", "quit", "move", "look", "interact", "chat", "world", "perm", "nick", "put", "click").contains(w[0])) {
            dispatchCommand(console, line);
            return;
        }
        if (w[0].equals("join")) {
            // The join line is printed before the event and never changes, whereas Bukkit prints
            // whatever join message the event's handlers leave; the quit case below differs from
            // Bukkit in the same way.
            StandInPlayer p = known.computeIfAbsent(w[1].toLowerCase(), k -> new StandInPlayer(this, w[1]));
            if (!online.contains(p)) {
                online.add(p);
                print(p.getName() + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(p));
            }
            return;
        }
        StandInPlayer p = online(w[1]);
        if (p == null) {
            return;
        }
        Location l = p.getLocation();
        switch (w[0]) {
            case "quit":
                p.closeInventory();
                pluginManager.callEvent(new PlayerQuitEvent(p));
                online.remove(p);
                print(p.getName() + " left the game");
                break;
            case "move":
            case "look":
                boolean move = w[0].equals("move");
                Location to = new Location(l.getWorld(), l.getX() + (move ? 1 : 0), l.getY(), l.getZ(), l.getYaw() + (move ? 0 : 15), l.getPitch());
                if (!fire(new PlayerMoveEvent(p, l, to), cancelled)) {
                    p.location = to;
                }
                break;
            case "interact":
                fire(new PlayerInteractEvent(p), cancelled);
                break;
            case "chat":
                // The chat event is fired on the main thread, and the printed line is the typed
                // text with the display name, not a format or message taken from the event as in
                // Bukkit, where chat events come off the main thread.
                if (!fire(new AsyncPlayerChatEvent(p), cancelled)) {
                    print("<" + p.getDisplayName() + "> " + rest);
                }
                break;
            case "world":
                // Changing world fires no event here, unlike Bukkit, which calls
                // PlayerChangedWorldEvent.
                p.location = new Location(getWorld(rest), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
                break;
            case "perm":
                p.grant(rest);
                break;
            case "nick":
                p.setDisplayName(rest);
                break;
            default:
                InventoryView view = p.getOpenInventory();
                if (view == null) {
                    print(p.getName() + " has no inventory open");
                } else if (w[0].equals("put")) {
                    view.getTopInventory().setItem(Integer.parseInt(rest.split(" ")[0]), new ItemStack(Material.matchMaterial(rest.split(" ")[1])));
                } else {
                    fire(new InventoryClickEvent(view, Integer.parseInt(rest.trim())), cancelled);
                }
        }
    }

    /** Calls the event (already cancelled when asked) and answers whether it ended cancelled. */
    private boolean fire(Event event, boolean cancelled) {
        ((Cancellable) event).setCancelled(cancelled);
        pluginManager.callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    private StandInPlayer online(String name) {
        Player p = getPlayer(name);
        if (p == null) {
            print("No player " + name + " online");
        }
        return (StandInPlayer) p;
    }

    private void stop() {
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.plugins.values());
        Collections.reverse(plugins);
        for (JavaPlugin plugin : plugins) {
            pluginManager.disablePlugin(plugin);
        }
        if (web != null) {
            web.stop();
        }
        savePlayers();
        running = false;
        print("Server stopped");
    }

    /** Reads back the players an earlier run kept in world/stats/, as a Bukkit server does. */
    private void loadPlayers() throws Exception {
        File[] files = new File(folder, "world/stats").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
            try (Reader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                JSONObject json = (JSONObject) new JSONParser().parse(in);
                StandInPlayer p = new StandInPlayer(this, (String) json.get("name"));
                for (Object stat : ((JSONObject) json.get("stats")).entrySet()) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) stat;
                    p.setStatistic(Statistic.valueOf((String) e.getKey()), ((Number) e.getValue()).intValue());
                }
                known.put(p.getName().toLowerCase(), p);
            }
        }
    }

    /** Writes every player seen to world/stats/UUID.json, with its name and statistics. */
    private void savePlayers() {
        File dir = new File(folder, "world/stats");
        dir.mkdirs();
        for (StandInPlayer p : known.values()) {
            try {
                // The file holds the name and the statistics keyed by enum constant, not the
                // layout a vanilla server writes there.
                Files.write(new File(dir, p.getUniqueId() + ".json").toPath(), p.toJson().toJSONString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Prints a line of the server's output, without colour codes. */
    public void print(String line) {
        System.out.println(line.replaceAll("\u00A7[0-9a-fk-or]", ""));
    }

    /** All that was printed since this server started. */
    public String getLog() {
        return log.toString();
    }

    /** Waits until the output holds the text; answers whether it came within the time. */
    public boolean await(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!getLog().contains(text)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    public List<String> getPosts() {
        return web == null ? Collections.emptyList() : web.posts;
    }

    World getWorld(String name) {
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }

    @Override
    public String getBukkitVersion() {
        // The version comes from the standin.version property or the fixed default, not from a
        // running game.
        return System.getProperty("standin.version", "1.13.2-R0.1-SNAPSHOT");
    }

    @Override
    public String getIp() {
        return System.getProperty("standin.ip", "");
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer p : online) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact name, ignoring case, matches, while Bukkit's getPlayer(String) also falls
        // back to an online player whose name begins with the given text.
        for (StandInPlayer p : online) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** Any player the server has seen; one it never saw has no name. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer p : known.values()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return () -> null;
    }

    /** Prints the command as the server logs it, then runs it when a plugin owns it. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        print(sender.getName() + " issued server command: /" + line);
        String[] parts = line.split(" +");
        Object[] entry = commands.get(parts[0].toLowerCase());
        // A command whose plugin is disabled gets the unknown-command reply, where Bukkit instead
        // reports that the plugin is disabled.
        if (entry == null || !((JavaPlugin) entry[0]).isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // The boolean that onCommand returns is ignored, so false never prints the usage text from
        // plugin.yml as Bukkit does, and no command permission from plugin.yml is checked.
        try {
            ((JavaPlugin) entry[0]).onCommand(sender, (Command) entry[1], parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is dropped and the size is not checked, whereas Bukkit keeps the holder and
        // requires a multiple of 9.
        return new StandInInventory(title, size);
    }

    /** Copies what is printed into the log of the running server. */
    private static class Tee extends PrintStream {

        Tee(OutputStream out) {
            super(out, true);
        }

        @Override
        public void write(byte[] buf, int off, int len) {
            super.write(buf, off, len);
            LOG[0].append(new String(buf, off, len));
        }

        @Override
        public void write(int b) {
            super.write(b);
            LOG[0].append((char) b);
        }
    }
}
