/*
 * Throttles repeated use of each command per player by storing the time of that player's last
 * allowed use. Cooldown lengths are read from "rate-limit.<key>-ms" config entries, with built-in
 * defaults, into a shared map. check compares the elapsed time with that cooldown and stores a new
 * timestamp only when the use is allowed. cleanup drops one player's timestamps, and reload
 * rebuilds the cooldown map from config.
 */
package pl.valvodex.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

import pl.valvodex.ValvoDexPlugin;

/**
 * Prevents rapid repeated use of ValvoDex commands.
 * Holders of sv.admin are always exempt.
 */
public class RateLimitManager {

    public enum Command {
        VOUCH, VOUCH_CONFIRM, UNVOUCH_ADMIN, WARN, STATUS, TREE, MENU
    }

    private final ValvoDexPlugin plugin;
    // uuid -> command -> last use time (ms)
    private final Map<UUID, Map<Command, Long>> lastUsed = new ConcurrentHashMap<>();
    /**
     * Keyed by command, with cooldowns in milliseconds. It is filled at construction and rebuilt
     * by reload.
     */
    private final Map<Command, Long> cooldowns;

    public RateLimitManager(ValvoDexPlugin plugin) {
        this.plugin = plugin;
        this.cooldowns = new ConcurrentHashMap<>();
        loadCooldowns();
    }

    private void loadCooldowns() {
        cooldowns.put(Command.VOUCH,          getMs("vouch",          5000));
        cooldowns.put(Command.VOUCH_CONFIRM,  getMs("vouch-confirm",  3000));
        cooldowns.put(Command.UNVOUCH_ADMIN,  getMs("unvouch-admin",  3000));
        cooldowns.put(Command.WARN,           getMs("warn",           2000));
        cooldowns.put(Command.STATUS,         getMs("status",         1000));
        cooldowns.put(Command.TREE,           getMs("tree",           2000));
        cooldowns.put(Command.MENU,           getMs("menu",           500));
    }

    /**
     * For example, the key "vouch" reads rate-limit.vouch-ms and falls back to 5000.
     */
    private long getMs(String key, long defaultMs) {
        return plugin.getConfig().getLong("rate-limit." + key + "-ms", defaultMs);
    }

    /**
     * Returns true if the player may proceed.
     * Returns false and sends cooldown message otherwise.
     */
    public boolean check(Player player, Command command) {
        if (player == null) return true; // console is always allowed
        if (player.hasPermission("sv.admin")) return true; // admins bypass

        UUID uuid  = player.getUniqueId();
        long now   = System.currentTimeMillis();

        // Each player's inner map is created on first use and kept until cleanup removes it.
        lastUsed.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        Map<Command, Long> playerMap = lastUsed.get(uuid);

        Long last = playerMap.get(command);
        // A command with no cooldown entry, as can happen between the clear and the refill in
        // reload, gets 1000 ms.
        long  cd  = cooldowns.getOrDefault(command, 1000L);

        if (last != null) {
            long elapsed  = now - last;
            // Example: a WARN cooldown of 2000 ms with the last use 500 ms ago leaves 1500 ms, so
            // the player sees "Please wait 1.5s."
            long remaining = cd - elapsed;
            if (remaining > 0) {
                player.sendMessage(Component.text("⏳ Please wait "
                        + String.format("%.1f", remaining / 1000.0) + "s.")
                        .color(NamedTextColor.YELLOW));
                return false;
            }
        }

        // Only allowed uses are stamped, so retrying during a cooldown does not extend it.
        playerMap.put(command, now);
        return true;
    }

    /** Clear cooldowns for a player. */
    public void cleanup(UUID uuid) {
        lastUsed.remove(uuid);
    }

    /** Reload cooldown values from config. */
    public void reload() {
        cooldowns.clear();
        loadCooldowns();
    }
}
