/*
 * Handles the menu command for players: non-players are refused, rate-limited calls stop silently,
 * and the menu GUI opens only once the sender's player data is available from the player manager.
 */
package pl.valvodex.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.manager.RateLimitManager;

public class MenuCommand implements CommandExecutor {

    private final ValvoDexPlugin plugin;

    public MenuCommand(ValvoDexPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The pattern variable binds the Player used by the rate limiter, the data lookup and the
        // GUI call below.
        if (!(sender instanceof Player player)) { sender.sendMessage("Only players can open this menu."); return true; }
        if (!plugin.getRateLimiter().check(player, RateLimitManager.Command.MENU)) return true;

        // Ensure PlayerData is loaded before opening the menu
        var data = plugin.getPlayerManager().getPlayerData(player);
        // A null result only gets a notice and does not open the menu, so the player must run the
        // command again later.
        if (data == null) {
            player.sendMessage(Component.text("Loading player data...").color(NamedTextColor.GRAY));
            return true;
        }
        plugin.getMenuGUI().open(player);
        return true;
    }
}
