// Stand-in for a Paper server, which no registry serves: it loads ValvoDex from plugin.yml after the stand-in
// plug-ins of its integrations, and runs the console lines that README.md lists.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.Zrips.CMI.CMI;

import io.papermc.paper.plugin.configuration.PluginMeta;

import net.coreprotect.CoreProtect;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandinServer implements Server {
    private static final Pattern TYPED = Pattern.compile("(\\w+): /(.+)");
    /** Kinds a player receives over and over; a repeat of the last such line is not printed again. */
    private static final Set<String> FOLDED = Set.of("action bar", "boss bar changed");

    final PrintStream out;
    final StandinScheduler scheduler = new StandinScheduler(this);
    final StandinPluginManager pluginManager = new StandinPluginManager(this);
    final World world = new World() {
        @Override public String getName() { return "world"; }

        @Override public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {}

        @Override public <T> void spawnParticle(Particle particle, Location location, int count, T data) {}
    };
    private final File dataFolder;
    private final Set<String> without;
    private final Map<String, StandinPlayer> online = new ConcurrentSkipListMap<>();
    private final Map<String, String> banList = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> granted = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> lastFolded = new HashMap<>();
    private final ConsoleCommandSender console = new Console();

    /** Plug-ins named in {@code without} (LuckPerms, PlaceholderAPI, BlueMap, CoreProtect, CMI) are left out. */
    public StandinServer(File dataFolder, Set<String> without, PrintStream out) {
        this.dataFolder = dataFolder; this.without = without; this.out = out;
    }

    public static void main(String[] args) throws IOException {
        File data = new File("target/standin/plugins/ValvoDex");
        Set<String> without = Set.of();
        for (int i = 0; i < args.length; i += 2) {
            switch (args[i]) {
                case "--data" -> data = new File(args[i + 1]);
                case "--without" -> without = Set.of(args[i + 1].split(","));
                default -> throw new IllegalArgumentException("Options: --data FOLDER, --without NAME,NAME");
            }
        }
        StandinServer server = new StandinServer(data, without,
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && server.run(line); line = in.readLine()) {}
        server.stop();
    }

    // ── Start and stop ────────────────────────────────────────

    @SuppressWarnings("unchecked")
    public void start() {
        Bukkit.setServer(this);
        print("[Server] Starting the stand-in server, world \"world\"");
        // Plug-ins enable in this fixed order; Paper orders them by the depend and softdepend
        // lists of their plugin.yml.
        load("LuckPerms", "lp", LuckPermsStandin::new);
        load("PlaceholderAPI", "papi", PlaceholderStandin::new);
        load("BlueMap", "bluemap", BlueMapStandin::new);
        load("CoreProtect", null, CoreProtect::new);
        load("CMI", "cmi", CMI::new);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Object> yml = new Yaml().load(in);
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
            // Only command names are read; aliases, usage and permission in plugin.yml, which
            // Bukkit applies, are dropped.
            Map<String, Object> declared = (Map<String, Object>) yml.getOrDefault("commands", Map.of());
            install(plugin, (String) yml.get("name"), String.valueOf(yml.get("version")), dataFolder, declared.keySet());
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in of plugin.yml", e);
        }
        scheduler.drain();
    }

    private void load(String name, String command, Supplier<JavaPlugin> plugin) {
        if (!without.contains(name)) install(plugin.get(), name, "stand-in", null, command == null ? Set.of() : Set.of(command));
    }

    /** What a plug-in loader does: logger, meta, data folder, commands, then onEnable. */
    private void install(JavaPlugin plugin, String name, String version, File folder, Set<String> commandNames) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage()); }

            @Override public void flush() {}

            @Override public void close() {}
        });
        plugin.init(this, new Meta(name, version), folder, logger);
        try {
            Constructor<PluginCommand> constructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            constructor.setAccessible(true);
            for (String commandName : commandNames) {
                PluginCommand command = constructor.newInstance(commandName, plugin);
                // The stand-in plug-ins run their own commands; ValvoDex sets its executors in onEnable.
                if (plugin instanceof CommandExecutor executor) command.setExecutor(executor);
                commands.put(commandName, command);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        pluginManager.enablePlugin(plugin);
    }

    private record Meta(String name, String version) implements PluginMeta {
        @Override public String getName() { return name; }

        @Override public String getVersion() { return version; }
    }

    public void stop() {
        print("[Server] Stopping the server");
        pluginManager.disableAll();
        scheduler.shutdown();
        print("[Server] Stopped");
    }

    // ── Console ───────────────────────────────────────────────

    /** Runs one console line, then waits for the async work it started; false for "stop". */
    public boolean run(String raw) {
        String line = raw.strip();
        if (line.equals("stop")) return false;
        if (line.isEmpty() || line.startsWith("#")) return true;
        String[] w = line.split(" +");
        try {
            Matcher typed = TYPED.matcher(line);
            if (typed.matches()) dispatchCommand(online(typed.group(1)), typed.group(2));
            else switch (w[0]) {
                case "join" -> join(w[1]);
                case "quit" -> quit(online(w[1]));
                case "op" -> { ops.add(key(w[1])); print("[Server] Made " + w[1] + " a server operator"); }
                case "perm" -> {
                    granted.computeIfAbsent(key(w[1]), k -> ConcurrentHashMap.newKeySet()).add(w[2]);
                    print("[Server] Granted " + w[2] + " to " + w[1]);
                }
                case "click" -> click(online(w[1]), Integer.parseInt(w[2]));
                case "break", "place", "use" -> block(online(w[1]), w);
                case "attack" -> report(w[1] + " attack " + w[2], new EntityDamageByEntityEvent(online(w[1]), online(w[2]),
                        EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0));
                // The line after the sender keeps its trailing space, which asks for the next argument.
                case "tab" -> tab(w[1].equals("console") ? console : online(w[1]), raw.stripLeading().split(" ", 3)[2]);
                case "tick" -> { for (int i = Integer.parseInt(w[1]); i > 0; i--) scheduler.tick(); }
                case "sleep" -> sleep(Double.parseDouble(w[1]));
                default -> dispatchCommand(console, line);
            }
        } catch (RuntimeException e) {
            print("[Server] Cannot run '" + line + "': " + e);
        }
        scheduler.drain();
        return true;
    }

    private StandinPlayer online(String name) {
        StandinPlayer player = online.get(key(name));
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void join(String name) {
        if (online.containsKey(key(name))) throw new IllegalArgumentException(name + " is already online");
        String banned = banList.get(key(name));
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), uuid(name));
        // A banned name skips AsyncPlayerPreLoginEvent; on Paper that event fires first and the
        // ban is checked later, with PlayerLoginEvent, which this server never fires.
        if (banned != null) login.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, Component.text("You are banned from this server. Reason: " + banned));
        else pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[Server] " + name + " was refused: " + plain(login.kickMessage()));
            return;
        }
        StandinPlayer player = new StandinPlayer(this, name, true);
        online.put(key(name), player);
        print("[Server] " + name + " joined the game");
        // The event's join message is never broadcast; the fixed line above is printed whatever a
        // listener sets.
        pluginManager.callEvent(new PlayerJoinEvent(player, Component.text(name + " joined the game")));
    }

    void quit(StandinPlayer player) {
        // As on join, the quit message a listener sets is ignored; this fixed line is printed
        // before the event runs.
        print("[Server] " + player.getName() + " left the game");
        pluginManager.callEvent(new PlayerQuitEvent(player, Component.text(player.getName() + " left the game")));
        online.remove(key(player.getName()));
        player.online = false;
    }

    /** A block at the coordinates; "use" right-clicks a chest. */
    private void block(StandinPlayer player, String[] w) {
        Block block = new BlockAt(world, Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]),
                w[0].equals("use") ? Material.CHEST : Material.valueOf(w[5].toUpperCase()));
        Event event = switch (w[0]) {
            case "break" -> new BlockBreakEvent(block, player);
            // The replaced state is null and the block is placed against itself, where Paper gives
            // the prior state and the neighbour that was clicked.
            case "place" -> new BlockPlaceEvent(block, null, block, new ItemStack(block.getType()), player, true);
            default -> new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.UP);
        };
        report(player.getName() + " " + w[0] + " " + block.getType() + " at " + w[2] + " " + w[3] + " " + w[4], event);
    }

    /** Components named after Block's getters, which they implement. */
    private record BlockAt(World getWorld, int getX, int getY, int getZ, Material getType) implements Block {}

    private void click(StandinPlayer player, int slot) {
        report(player.getName() + " click slot " + slot, new InventoryClickEvent(player.getOpenInventory(),
                InventoryType.SlotType.CONTAINER, slot, ClickType.LEFT, InventoryAction.PICKUP_ALL));
    }

    private void report(String action, Event event) {
        pluginManager.callEvent(event);
        print("[Server] " + action + ": " + (((Cancellable) event).isCancelled() ? "cancelled" : "done"));
    }

    /** Completes a typed command line as a client's tab key asks the server to. */
    private void tab(CommandSender sender, String typed) {
        String[] words = typed.replaceFirst("^/", "").split(" ", -1);
        String last = words[words.length - 1].toLowerCase();
        PluginCommand command = commands.get(words[0].toLowerCase());
        TabCompleter completer = command == null ? null : command.getTabCompleter();
        List<String> options;
        if (words.length == 1) options = commands.keySet().stream().filter(c -> c.startsWith(last)).sorted().toList();
        else if (completer != null) options = completer.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        else options = online.values().stream().map(StandinPlayer::getName).filter(n -> n.toLowerCase().startsWith(last)).toList();
        tell(sender instanceof StandinPlayer ? sender.getName() : "console", "tab", String.join(", ", options));
    }

    /** Real time passes, and the server ticks through it 20 times a second. */
    private void sleep(double seconds) {
        try {
            for (long ticks = Math.round(seconds * 20); ticks > 0; ticks--) {
                Thread.sleep(50);
                scheduler.tick();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ── Players, bans and permissions ─────────────────────────

    static String key(String name) { return name.toLowerCase(); }

    /** The UUID a server in offline mode gives the name. */
    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    StandinPlayer offlinePlayer(String name) {
        StandinPlayer player = online.get(key(name));
        return player != null ? player : new StandinPlayer(this, name, false);
    }

    boolean isBanned(String name) { return banList.containsKey(key(name)); }

    boolean hasPermission(String name, String node) {
        // An operator holds every node here; on Bukkit an operator lacks a node whose default is
        // false unless it is granted.
        return ops.contains(key(name)) || granted.getOrDefault(key(name), Set.of()).contains(node);
    }

    /** Vanilla "ban NAME [reason]": onto the ban list, and an online player is kicked with the reason. */
    private void ban(CommandSender sender, String[] args) {
        if (args.length == 0) { sender.sendMessage("Usage: /ban <player> [reason]"); return; }
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Banned by an operator.";
        banList.put(key(args[0]), reason);
        sender.sendMessage("Banned " + args[0] + ": " + reason);
        StandinPlayer player = online.get(key(args[0]));
        if (player != null) player.kick(Component.text(reason));
    }

    // ── Output ────────────────────────────────────────────────

    synchronized void print(String line) {
        out.println(line);
    }

    /** One line of what a player (or the console) receives, naming them and the kind. */
    synchronized void tell(String who, String kind, String text) {
        String line = "[" + who + "] " + (kind.isEmpty() ? "" : kind + ": ") + text;
        if (FOLDED.contains(kind) && line.equals(lastFolded.put(who + "/" + kind, line))) return;
        out.println(line);
    }

    /** Legacy § colour codes dropped, as a client shows the text. */
    static String strip(String text) {
        return text.replaceAll("§[0-9a-fk-orA-FK-OR]", "");
    }

    /** A component as one plain line: line breaks shown as " | ", the commands it runs on click appended. */
    static String plain(Component component) {
        StringBuilder clicks = new StringBuilder();
        collectClicks(component, clicks);
        return strip(PlainTextComponentSerializer.plainText().serialize(component)).replace("\n", " | ") + clicks;
    }

    private static void collectClicks(Component component, StringBuilder into) {
        if (component.clickEvent() != null) into.append(" [click: ").append(component.clickEvent().value()).append(']');
        component.children().forEach(child -> collectClicks(child, into));
    }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { tell("console", "", strip(message)); }

        @Override public void sendMessage(Component message) { tell("console", "", plain(message)); }

        @Override public String getName() { return "CONSOLE"; }

        @Override public boolean hasPermission(String name) { return true; }
    }

    // ── Server ────────────────────────────────────────────────

    @Override public StandinPluginManager getPluginManager() { return pluginManager; }

    @Override public StandinScheduler getScheduler() { return scheduler; }

    @Override public Collection<StandinPlayer> getOnlinePlayers() { return List.copyOf(online.values()); }

    /**
     * Only a whole name, in any case, is found; Bukkit's getPlayer also matches an online name
     * starting with the given text.
     */
    @Override public StandinPlayer getPlayer(String name) { return online.get(key(name)); }

    @Override public StandinPlayer getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override public int broadcast(Component message) {
        Collection<StandinPlayer> players = getOnlinePlayers();
        players.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // The holder is not kept, where a Bukkit inventory reports it from getHolder.
        return new StandinPlayer.Chest(title, size);
    }

    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.strip().split(" +");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (command != null && command.getExecutor() != null) {
            try {
                // The executor's result is ignored; Bukkit sends the command's usage message when
                // it returns false.
                command.getExecutor().onCommand(sender, command, label, args);
            } catch (RuntimeException e) {
                print("[SEVERE] Unhandled exception executing command '" + commandLine + "' in plugin " + command.getPlugin().getName() + ": " + e);
                e.printStackTrace();
            }
        } else if (label.equals("ban") && sender.hasPermission("minecraft.command.ban")) {
            ban(sender, args);
        } else {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return true;
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    @Override public int getCurrentTick() { return scheduler.currentTick(); }
}
