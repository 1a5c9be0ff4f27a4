/*
 * Handles /vouch for players. With no argument it prints usage. With "confirm" in any case it
 * calls PlayerManager.confirmVouch, and with anything else it passes the argument as a name to
 * PlayerManager.requestVouch, so a request has to come before its confirmation. Tab completion
 * offers "confirm" and then the online player names, filtered by a case-insensitive prefix of the
 * first argument.
 */
package pl.valvodex.command;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.manager.PlayerManager;

/**
 * /vouch <player> asks to sponsor an Immigrant; /vouch confirm makes it binding. Every check
 * lives in PlayerManager.
 */
public class VouchCommand implements CommandExecutor, TabCompleter {

    private final ValvoDexPlugin plugin;
    private final PlayerManager  playerManager;

    public VouchCommand(ValvoDexPlugin plugin, PlayerManager playerManager) {
        this.plugin = plugin; this.playerManager = playerManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Console and command-block senders are refused here, because both PlayerManager calls
        // take a Player.
        if (!(sender instanceof Player player)) { sender.sendMessage("Only players can use this command."); return true; }
        if (args.length == 0) {
            player.sendMessage(Component.text("Usage: /vouch <player> | /vouch confirm").color(NamedTextColor.YELLOW));
            return true;
        }
        // The word confirm is matched before any name is looked up, so "/vouch confirm" never
        // reaches requestVouch.
        if (args[0].equalsIgnoreCase("confirm")) playerManager.confirmVouch(player);
        else playerManager.requestVouch(player, args[0]);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Only the first argument completes. With Alice and Bob online, an empty prefix gives
        // "confirm, Alice, Bob" and "b" gives "Bob".
        if (args.length == 1)
            return Stream.concat(Stream.of("confirm"), plugin.getServer().getOnlinePlayers().stream().map(Player::getName))
                .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        return List.of();
    }
}
