package pl.valvodex.manager;

import org.bukkit.scheduler.BukkitTask;

import pl.valvodex.ValvoDexPlugin;

/**
 * Runs DatabaseManager.createBackup off the main thread: every backup.interval-hours, and at once
 * for /svadmin backup and the menu's backup slot.
 */
public class BackupManager {

    private final ValvoDexPlugin plugin;
    private BukkitTask task;

    public BackupManager(ValvoDexPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // 72,000 ticks are one hour at 20 ticks per second. An interval of 0 or less turns the
        // periodic backup off; the first one runs a full interval after start-up.
        long period = plugin.getConfig().getLong("backup.interval-hours", 24) * 72_000L;
        if (period <= 0) return;
        task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin,
                () -> plugin.getDatabaseManager().createBackup(), period, period);
    }

    public void stop() {
        if (task != null) task.cancel();
        task = null;
    }

    public void backupNow() {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                () -> plugin.getDatabaseManager().createBackup());
    }
}
