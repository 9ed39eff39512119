// Stand-in server (no Minecraft server can run here): loads plugins like a server, runs a main thread, and takes
// the console lines that the README's Start section lists. It does the host's part for CoinSystem and no more.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, BukkitScheduler {
    private static StandInServer instance;

    /** Reached by plugins through reflection, as on the real server. */
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Logger logger = Logger.getLogger("Server");
    private final ExecutorService mainThread;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Console console = new Console();
    private final World world = new StandInWorld();
    private final File directory;
    private volatile Thread primaryThread;

    private StandInServer(File directory) {
        this.directory = directory;
        this.mainThread = Executors.newSingleThreadExecutor(r -> {
            primaryThread = new Thread(r, "Server thread");
            return primaryThread;
        });
        instance = this;
        Bukkit.setServer(this);
        pluginManager.addPlugin(new HostPlugin("Vault"));
        pluginManager.addPlugin(new HostPlugin("PlaceholderAPI"));
    }

    public static StandInServer get() {
        return instance;
    }

    /**
     * Starts a server in the folder: loads every jar in plugins/ and, with fromClasspath, the
     * plugin whose plugin.yml is on the class path; then enables them on the main thread.
     */
    public static StandInServer start(File directory, boolean fromClasspath) throws IOException {
        StandInServer server = new StandInServer(directory);
        File pluginsFolder = new File(directory, "plugins");
        pluginsFolder.mkdirs();
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            // One loader for all jars: as on the server, a plugin links against the classes of the plugins it depends on.
            URL[] urls = new URL[jars.length];
            for (int i = 0; i < jars.length; i++) {
                urls[i] = jars[i].toURI().toURL();
            }
            ClassLoader loader = new URLClassLoader(urls, StandInServer.class.getClassLoader());
            for (File jar : jars) {
                PluginDescriptionFile description;
                try (JarFile jarFile = new JarFile(jar)) {
                    description = readDescription(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
                }
                server.load(description, loader);
            }
        }
        if (fromClasspath) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                server.load(readDescription(in), loader);
            }
        }
        server.onMain(() -> {
            // Each plugin after the loaded plugins it lists in depend/softdepend, as the server enables them.
            List<Plugin> pending = server.pluginManager.getPlugins();
            while (!pending.isEmpty()) {
                Plugin plugin = pending.stream().filter(p -> p.getDescription().getSoftDepend().stream()
                        .noneMatch(d -> pending.stream().anyMatch(q -> q.getName().equals(d)))).findFirst().orElse(pending.get(0));
                pending.remove(plugin);
                if (plugin instanceof JavaPlugin) {
                    ((JavaPlugin) plugin).setEnabled(true);
                }
            }
        });
        return server;
    }

    private void load(PluginDescriptionFile description, ClassLoader loader) {
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(description, new File(new File(directory, "plugins"), description.getName()));
            for (String name : description.getCommandNames()) {
                commandMap.register(description.getName(), new PluginCommand(name, plugin));
            }
            pluginManager.addPlugin(plugin);
            print("Loaded " + description.getName() + " v" + description.getVersion());
        } catch (ReflectiveOperationException e) {
            logger.log(Level.SEVERE, "Could not load " + description.getName(), e);
        }
    }

    /** Reads the plugin.yml keys the server needs: name, version, main, depend and softdepend (both only order the enabling here) and the command names. */
    static PluginDescriptionFile readDescription(InputStream in) throws IOException {
        Map<String, String> keys = new ConcurrentHashMap<>();
        List<String> commands = new ArrayList<>();
        String section = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            int indent = line.length() - line.stripLeading().length();
            String[] pair = line.trim().split(":", 2);
            String value = pair.length > 1 ? pair[1].trim().replaceAll("^['\"]|['\"]$", "") : "";
            // Only flat keys and command names indented two spaces are read; block lists with one
            // "- name" line per entry and other YAML forms are dropped, though Bukkit's YAML
            // parser reads them.
            if (indent == 0) {
                section = pair[0];
                keys.put(pair[0], value);
            } else if (indent == 2 && section.equals("commands")) {
                commands.add(pair[0]);
            }
        }
        // Depend and softdepend are merged, so a plugin whose depend is absent still loads and
        // enables, where Bukkit refuses it with an unknown-dependency error.
        List<String> softDepend = Arrays.stream((keys.getOrDefault("depend", "") + "," + keys.getOrDefault("softdepend", "")).replaceAll("[\\[\\]]", "").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        return new PluginDescriptionFile(keys.get("name"), keys.get("version"), keys.get("main"), commands, softDepend);
    }

    /** Prints a line to the server's output. */
    public void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
        }
    }

    static String strip(String text) {
        return ChatColor.stripColor(text);
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    public Console getConsole() {
        return console;
    }

    public World getWorld() {
        return world;
    }

    /** The player of that name, known from now on (offline until joined). */
    public StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new StandInPlayer(this, name));
    }

    // ------------------------------------------------------------------ console

    /** Runs one console line on the main thread and waits until it is done. */
    public void run(String line) {
        onMain(() -> handle(line.trim()));
    }

    private void handle(String line) {
        if (line.isEmpty()) {
            return;
        }
        String[] args = line.split(" +");
        StandInPlayer target = args.length > 1 ? player(args[1]) : null;
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(target);
            case "quit" -> quit(target);
            case "op" -> target.setOp(true);
            case "perm" -> target.addPermission(args[2]);
            case "as" -> dispatch(target, line.split(" +", 3)[2]);
            case "click" -> click(target, Integer.parseInt(args[2]));
            case "close" -> target.closeInventory();
            case "use" -> use(target, Integer.parseInt(args[2]));
            case "inv" -> print("[" + target.getName() + "] inventory\n" + ((StandInInventory) target.getInventory()).describe());
            case "vault" -> vault(args);
            case "papi" -> print(PlaceholderAPI.setPlaceholders(player(args[1]), line.split(" +", 3)[2]));
            case "stop" -> disablePlugins();
            default -> dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        if (!commandMap.dispatch(sender, commandLine)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    private void join(StandInPlayer player) {
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(player.getName(), player.getUniqueId());
        try {
            workers.submit(() -> pluginManager.callEvent(preLogin)).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(player.getName() + " was refused: " + preLogin.getLoginResult());
            return;
        }
        player.online = true;
        // The join message the event carries is not broadcast; a fixed line is printed instead.
        pluginManager.callEvent(new PlayerJoinEvent(player));
        player.played = true;
        print(player.getName() + " joined the game");
    }

    private void quit(StandInPlayer player) {
        player.closeInventory();
        // The quit message the event carries is ignored too.
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.online = false;
        print(player.getName() + " left the game");
    }

    private void click(StandInPlayer player, int slot) {
        if (player.getOpenInventory().getTopInventory() == player.getInventory()) {
            print(player.getName() + " has no inventory open");
            return;
        }
        // Whether or not a handler cancels the click, no item moves, unlike Bukkit, which carries
        // out uncancelled clicks.
        pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), slot));
    }

    private void use(StandInPlayer player, int slot) {
        player.getInventory().setHeldItemSlot(slot);
        ItemStack item = player.getInventory().getItemInMainHand();
        // The server passes no item for an empty hand.
        boolean empty = item == null || item.getAmount() <= 0;
        pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, empty ? null : item, EquipmentSlot.HAND));
    }

    private void vault(String[] args) {
        Economy economy = servicesManager.load(Economy.class);
        if (economy == null) {
            print("vault: no economy provider is registered");
            return;
        }
        OfflinePlayer target = getOfflinePlayer(args[2]);
        double amount = args.length > 3 ? Double.parseDouble(args[3]) : 0;
        switch (args[1]) {
            case "balance" -> print("vault balance " + args[2] + ": " + economy.getBalance(target));
            case "has" -> print("vault has " + args[2] + " " + amount + ": " + economy.has(target, amount));
            case "deposit" -> print("vault deposit: " + describe(economy.depositPlayer(target, amount)));
            case "withdraw" -> print("vault withdraw: " + describe(economy.withdrawPlayer(target, amount)));
            default -> print("vault <balance|has|deposit|withdraw> <name> [amount]");
        }
    }

    private static String describe(EconomyResponse response) {
        return response.type + " amount=" + response.amount + " balance=" + response.balance
                + (response.errorMessage == null || response.errorMessage.isEmpty() ? "" : " (" + response.errorMessage + ")");
    }

    /** Disables every plugin, as the server does when it stops. */
    private void disablePlugins() {
        // The order follows the map, not the reverse load order Bukkit uses when stopping.
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin instanceof JavaPlugin && plugin.isEnabled()) {
                pluginManager.disablePlugin(plugin);
                servicesManager.unregisterAll(plugin);
            }
        }
    }

    /** Disables the plugins and ends the main thread and the workers. */
    public void stop() {
        onMain(this::disablePlugins);
        mainThread.shutdown();
        workers.shutdown();
        try {
            workers.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void onMain(Runnable task) {
        if (isPrimaryThread()) {
            task.run();
            return;
        }
        try {
            mainThread.submit(guard(task)).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                logger.log(Level.SEVERE, "Task failed", e);
            }
        };
    }

    // ------------------------------------------------------------------ Server

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).collect(Collectors.toList());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The online player of that name, or else the first whose name starts with it. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        // Among online prefix matches, Bukkit picks the one whose name length is closest; here it
        // is the first the map yields.
        return exact != null ? exact : players.values().stream()
                .filter(p -> p.isOnline() && p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)))
                .findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new UnknownPlayer(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer known = players.get(name.toLowerCase(Locale.ROOT));
        return known != null ? known : new StandInPlayer(this, name);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size is accepted, where Bukkit throws unless it is a multiple of 9 from 9 to 54.
        return new StandInInventory(owner, size, title);
    }

    // ------------------------------------------------------------------ BukkitScheduler

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Runs as soon as the main thread is free, with no tick delay, and a disabled plugin's
        // task is accepted, where Bukkit schedules it for the next tick and refuses disabled
        // plugins.
        Future<?> future = mainThread.submit(guard(task));
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // The plugin argument is ignored here as well.
        Future<?> future = workers.submit(guard(task));
        return () -> future.cancel(false);
    }

    // ------------------------------------------------------------------ parts

    /** The console: every message printed, and kept with colour codes stripped. */
    public final class Console implements ConsoleCommandSender {
        public final List<String> messages = new ArrayList<>();

        @Override
        public void sendMessage(String message) {
            String plain = strip(message);
            synchronized (messages) {
                messages.add(plain);
            }
            print(plain);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // The console passes every node, even one declared with default false, which Bukkit's
            // console lacks.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }

    /** The one world, "world". */
    private final class StandInWorld implements World {
        @Override
        public String getName() {
            return "world";
        }

        @Override
        public Item dropItemNaturally(Location location, ItemStack item) {
            // Nothing is spawned; the returned Item only hands back the stack.
            print("dropped " + item.getType() + " x" + item.getAmount());
            return () -> item;
        }
    }

    /** A UUID the server has never seen. */
    private record UnknownPlayer(UUID getUniqueId) implements OfflinePlayer {
        @Override
        public String getName() {
            return null;
        }

        @Override
        public boolean isOnline() {
            return false;
        }

        @Override
        public boolean hasPlayedBefore() {
            return false;
        }

        @Override
        public Player getPlayer() {
            return null;
        }
    }

    /** The stand-in plugins Vault and PlaceholderAPI: present by name, with nothing of their own to run. */
    private static final class HostPlugin implements Plugin {
        private final String name;

        HostPlugin(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public File getDataFolder() {
            return null;
        }

        @Override
        public PluginDescriptionFile getDescription() {
            return new PluginDescriptionFile(name, "stand-in", null, List.of(), List.of());
        }

        @Override
        public Logger getLogger() {
            return Logger.getLogger(name);
        }

        @Override
        public boolean isEnabled() {
            // Always enabled, even after stop, since disablePlugins only disables JavaPlugins.
            return true;
        }

        @Override
        public Server getServer() {
            return Bukkit.getServer();
        }

        @Override
        public void onEnable() {
        }

        @Override
        public void onDisable() {
        }
    }
}
