// Stand-in for CMI, which no registry serves: the plug-in with the API members that ValvoDex calls, its users and its ban commands.
package com.Zrips.CMI;

import java.util.Arrays;

import com.Zrips.CMI.Containers.CMIUser;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Knows every player who joined; "cmi ban NAME REASON" and "cmi tempban NAME DURATION REASON" ban one. */
public class CMI extends JavaPlugin implements Listener, CommandExecutor {
    private static CMI instance;
    private final PlayerManager playerManager = new PlayerManager();

    public CMI() {
        instance = this;
    }

    public static CMI getInstance() { return instance; }

    public PlayerManager getPlayerManager() { return playerManager; }

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        playerManager.add(event.getPlayer());
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        CMIUser user = playerManager.getUser(event.getUniqueId());
        if (user != null && user.isBanned())
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, Component.text("You are banned: " + user.getBanReason()));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean temp = args.length > 0 && args[0].equalsIgnoreCase("tempban");
        if (args.length < (temp ? 3 : 2) || !temp && !args[0].equalsIgnoreCase("ban")) {
            sender.sendMessage("[CMI] Usage: cmi ban <player> [reason] | cmi tempban <player> <time> [reason]");
            return true;
        }
        CMIUser user = playerManager.getUser(args[1]);
        if (user == null) {
            sender.sendMessage("[CMI] No user called " + args[1] + ".");
            return true;
        }
        String reason = String.join(" ", Arrays.copyOfRange(args, temp ? 3 : 2, args.length));
        user.ban(reason, temp ? System.currentTimeMillis() + millis(args[2]) : Long.MAX_VALUE);
        sender.sendMessage("[CMI] Banned " + user.getName() + (temp ? " for " + args[2] : "") + ": " + reason);
        Player online = Bukkit.getPlayer(user.getUniqueId());
        if (online != null) online.kick(Component.text(reason));
        return true;
    }

    /** "30s", "15m", "2h", "7d". */
    private static long millis(String duration) {
        long amount = Long.parseLong(duration.substring(0, duration.length() - 1));
        return amount * switch (duration.charAt(duration.length() - 1)) {
            case 's' -> 1_000L;
            case 'm' -> 60_000L;
            case 'h' -> 3_600_000L;
            case 'd' -> 86_400_000L;
            default -> throw new IllegalArgumentException("Unknown time unit in " + duration);
        };
    }
}
