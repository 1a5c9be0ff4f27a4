/*
 * Starts up and shuts down the plugin, and serves as the shared access point for its managers, GUI
 * helpers and optional integrations. onEnable builds everything in dependency order: config,
 * database (it stops here if that fails), managers, GUI objects, integrations, listeners, commands
 * and then background tasks. Other classes reach these objects through the getters at the bottom.
 * Every getter returns null until onEnable has assigned its field, and stays null if onEnable
 * returned early. onDisable saves playtime and stops visuals and backups before it closes the
 * database, so those steps can still use the connection.
 */
package pl.valvodex;

import org.bukkit.plugin.java.JavaPlugin;

import pl.valvodex.command.AdminCommand;
import pl.valvodex.command.MenuCommand;
import pl.valvodex.command.StatusCommand;
import pl.valvodex.command.TrustTreeCommand;
import pl.valvodex.command.UnvouchCommand;
import pl.valvodex.command.VouchCommand;
import pl.valvodex.command.WarnCommand;
import pl.valvodex.database.DatabaseManager;
import pl.valvodex.gui.MenuGUI;
import pl.valvodex.gui.TrustTreeRenderer;
import pl.valvodex.integration.BluemapIntegration;
import pl.valvodex.integration.CMIIntegration;
import pl.valvodex.integration.CoreProtectIntegration;
import pl.valvodex.integration.DiscordWebhookIntegration;
import pl.valvodex.integration.LuckPermsIntegration;
import pl.valvodex.integration.PlaceholderAPIIntegration;
import pl.valvodex.listener.BanListener;
import pl.valvodex.listener.BlockListener;
import pl.valvodex.listener.CMIBanListener;
import pl.valvodex.listener.CombatListener;
import pl.valvodex.listener.GUIListener;
import pl.valvodex.listener.LoginListener;
import pl.valvodex.listener.PlayerListener;
import pl.valvodex.listener.VisualListener;
import pl.valvodex.manager.BackupManager;
import pl.valvodex.manager.PlayerManager;
import pl.valvodex.manager.PunishmentManager;
import pl.valvodex.manager.RateLimitManager;
import pl.valvodex.manager.VisualManager;

public class ValvoDexPlugin extends JavaPlugin {

    /**
     * Manager and GUI fields are assigned once in onEnable and are never replaced, so every holder
     * of the plugin reference sees the same instances.
     */
    private DatabaseManager    databaseManager;
    private PlayerManager      playerManager;
    private PunishmentManager  punishmentManager;
    private VisualManager      visualManager;
    private BackupManager      backupManager;
    private RateLimitManager   rateLimitManager;
    private MenuGUI            menuGUI;
    private TrustTreeRenderer  trustTreeRenderer;

    /**
     * Each integration object is always built in initIntegrations, even when its server plugin is
     * absent; availability is tested through isAvailable or isEnabled rather than by null.
     */
    private LuckPermsIntegration luckPerms;
    private PlaceholderAPIIntegration papi;
    /**
     * Stores the result of tryRegister at registration time, and the startup report reads this
     * flag rather than asking the PlaceholderAPI wrapper again.
     */
    private boolean papiRegistered;
    private DiscordWebhookIntegration discord;
    private BluemapIntegration bluemap;
    private CMIIntegration cmi;
    private CoreProtectIntegration coreProtect;

    @Override
    public void onEnable() {
        // The default config must be written before reloadLanguageSetting, because that method
        // reads the "language" key from it.
        saveDefaultConfig();
        reloadLanguageSetting();

        getLogger().info("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        getLogger().info("\u2551  SponsorVouch v2.1.1          \u2551");
        getLogger().info("\u2551  Trust & Sponsorship System   \u2551");
        getLogger().info("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        // ── Database ──────────────────────────────────────────
        databaseManager = new DatabaseManager(this);
        // Managers and the startup integrity check all need a working database, so a failed
        // initialize disables the plugin and returns before anything else is created or
        // registered.
        if (!databaseManager.initialize()) {
            getLogger().severe("[SV] Failed to initialize the database. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // ── Integrity check on startup ─────────────────────────
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            // Runs on an async scheduler thread, so it can overlap with the rest of onEnable; the
            // result is only logged, and a positive count means records were changed.
            int fixed = databaseManager.runIntegrityCheck();
            if (fixed > 0)
                getLogger().warning("[SV] Integrity check: fixed " + fixed + " records.");
            else
                getLogger().info("[SV] Integrity check: database is consistent ✔");
        });

        // ── Managers ──────────────────────────────────────────
        rateLimitManager   = new RateLimitManager(this);
        // PlayerManager is built before PunishmentManager because the latter takes it as a
        // constructor argument; both share the single DatabaseManager.
        visualManager      = new VisualManager(this);
        playerManager      = new PlayerManager(this, databaseManager);
        punishmentManager  = new PunishmentManager(this, databaseManager, playerManager);
        backupManager      = new BackupManager(this);

        // ── GUI & Tree ────────────────────────────────────────
        menuGUI            = new MenuGUI(this);
        trustTreeRenderer  = new TrustTreeRenderer(this);

        // ── Integrations ─────────────────────────────────────
        initIntegrations();

        // ── Listeners ─────────────────────────────────────────
        var pm = getServer().getPluginManager();
        // Listeners are registered after the managers and integrations exist, because several
        // receive those instances in their constructors.
        pm.registerEvents(new LoginListener(this),            this);
        pm.registerEvents(new PlayerListener(this, playerManager), this);
        pm.registerEvents(new BlockListener(this, playerManager),  this);
        pm.registerEvents(new CombatListener(this, playerManager), this);
        pm.registerEvents(new BanListener(this, punishmentManager),this);
        pm.registerEvents(new VisualListener(this, playerManager, visualManager), this);
        pm.registerEvents(new GUIListener(this),                   this);
        // The CMI ban listener is added only when the CMI integration reports itself available, so
        // initIntegrations must run before this line.
        if (cmi != null && cmi.isAvailable()) pm.registerEvents(new CMIBanListener(this, punishmentManager), this);

        // ── Commands ──────────────────────────────────────────
        registerCommands();

        // ── Background Tasks ──────────────────────────────────
        playerManager.startPlaytimeTracker();
        // Background work starts only after commands are registered, as the last part of startup.
        backupManager.start();

        // Delays the integration report by 100 ticks, about five seconds at the normal 20 ticks
        // per second, and the ready message is logged in the same task.
        getServer().getScheduler().runTaskLater(this, () -> {
            logIntegrations();
            getLogger().info("✔ ValvoDex v2.1.1 started!");
        }, 100L);
    }


    /**
     * Reads "language" with "EN" as the default and only logs a warning for other values; the
     * comparison trims and ignores case, so " en " passes quietly while "PL" warns. It is also
     * called by the admin reload command.
     */
    public void reloadLanguageSetting() {
        String raw = getConfig().getString("language", "EN");
        if (raw != null && !raw.trim().equalsIgnoreCase("EN")) {
            getLogger().warning("[SV] Only EN is supported. Falling back to EN.");
        }
    }

    public boolean isPolishLanguage() { return false; }

    public String tr(String en, String pl) {
        return en;
    }

    @Override
    public void onDisable() {
        // Each step is null-checked because these fields stay unset when onEnable returned early
        // after a database failure. Playtime is saved before the database is closed.
        if (playerManager != null)     playerManager.saveAllPlaytime();
        if (visualManager != null)     visualManager.cleanupAll();
        if (backupManager != null)     backupManager.stop();
        if (databaseManager != null)   databaseManager.close();
        getLogger().info("ValvoDex disabled. Data saved.");
    }

    /**
     * Discord is only constructed here, while the other integrations also get initialize();
     * PlaceholderAPI is registered through tryRegister, whose result is kept for the report.
     */
    private void initIntegrations() {
        luckPerms = new LuckPermsIntegration(this); luckPerms.initialize();
        papi      = new PlaceholderAPIIntegration(this); papiRegistered = papi.tryRegister();
        discord   = new DiscordWebhookIntegration(this);
        bluemap   = new BluemapIntegration(this); bluemap.initialize();
        cmi       = new CMIIntegration(this); cmi.initialize();
        coreProtect = new CoreProtectIntegration(this); coreProtect.initialize();
    }

    /**
     * Registers commands in a fixed order and stops at the first one missing from plugin.yml, so
     * commands after it are left without an executor.
     */
    private void registerCommands() {
        var vc = new VouchCommand(this, playerManager);
        if (!registerCommand("vouch", vc, vc)) return;
        if (!registerCommand("unvouch", new UnvouchCommand(this, playerManager), null)) return;
        if (!registerCommand("svmenu", new MenuCommand(this), null)) return;
        var sc = new StatusCommand(this, playerManager);
        if (!registerCommand("svstatus", sc, sc)) return;
        var tc = new TrustTreeCommand(this, playerManager);
        if (!registerCommand("trusttree", tc, tc)) return;
        var wc = new WarnCommand(this, punishmentManager);
        if (!registerCommand("svwarn", wc, wc)) return;
        var ac = new AdminCommand(this, playerManager);
        registerCommand("svadmin", ac, ac);
    }

    /**
     * A null getCommand result means the name is not declared in plugin.yml; that case disables
     * the plugin and returns false. A null tabCompleter leaves the server's default completion in
     * place.
     */
    private boolean registerCommand(String name, org.bukkit.command.CommandExecutor executor, org.bukkit.command.TabCompleter tabCompleter) {
        var command = getCommand(name);
        if (command == null) {
            getLogger().severe("[SV] Missing command in plugin.yml: " + name + ". Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return false;
        }
        command.setExecutor(executor);
        if (tabCompleter != null) command.setTabCompleter(tabCompleter);
        return true;
    }

    /**
     * Calls methods on every integration field directly, so it relies on initIntegrations having
     * run first.
     */
    private void logIntegrations() {
        getLogger().info("\u2500\u2500 Active integrations \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        getLogger().info("  LuckPerms:       " + (luckPerms.isAvailable()   ? "✔" : "✗"));
        getLogger().info("  PlaceholderAPI:  " + (papiRegistered            ? "✔" : "✗"));
        getLogger().info("  BlueMap:         " + (bluemap.isAvailable()     ? "✔" : "✗"));
        getLogger().info("  CMI:             " + (cmi.isAvailable()         ? "✔" : "✗"));
        getLogger().info("  CoreProtect:     " + (coreProtect.isAvailable() ? "✔" : "✗"));
        getLogger().info("  Discord:         " + (discord.isEnabled()       ? "✔" : "✗"));
        getLogger().info("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
    }

    public DatabaseManager      getDatabaseManager()   { return databaseManager; }
    public PlayerManager        getPlayerManager()     { return playerManager; }
    public PunishmentManager    getPunishmentManager() { return punishmentManager; }
    public VisualManager        getVisualManager()     { return visualManager; }
    public BackupManager        getBackupManager()     { return backupManager; }
    public RateLimitManager     getRateLimiter()       { return rateLimitManager; }
    public MenuGUI              getMenuGUI()           { return menuGUI; }
    public TrustTreeRenderer    getTrustTreeRenderer() { return trustTreeRenderer; }
    public LuckPermsIntegration          getLuckPerms() { return luckPerms; }
    public PlaceholderAPIIntegration     getPAPI()      { return papi; }
    public DiscordWebhookIntegration     getDiscord()   { return discord; }
    public BluemapIntegration            getBlueMap()   { return bluemap; }
    public CMIIntegration             getCMI() { return cmi; }
    public CoreProtectIntegration getCoreProtect() { return coreProtect; }
    /**
     * False when CoreProtect was never set up or is not available; both showCoreProtectHistory
     * overloads then do nothing.
     */
    public boolean hasCoreProtectHistory() { return coreProtect != null && coreProtect.isAvailable(); }
    public void showCoreProtectHistory(org.bukkit.entity.Player viewer) { if (hasCoreProtectHistory()) coreProtect.sendPlayerHistory(viewer); }
    public void showCoreProtectHistory(org.bukkit.entity.Player admin, String targetName) { if (hasCoreProtectHistory()) coreProtect.sendPlayerHistoryForAdmin(admin, targetName); }
}
