/*
 * Handles /svwarn for any sender holding sv.warn, console included. It checks the permission and
 * requires a player name plus at least one reason word. It then joins the remaining arguments into
 * one space-separated reason and hands the sender, the name and the reason to
 * PunishmentManager.warnPlayer. Completion suggests online player names for the first argument
 * only.
 */
package pl.valvodex.command;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.manager.PunishmentManager;

/**
 * /svwarn <player> <reason>. Needs sv.warn, which operators hold by default; the warn itself and
 * its mirror onto the sponsor are PunishmentManager's.
 */
public class WarnCommand implements CommandExecutor, TabCompleter {

    private final ValvoDexPlugin    plugin;
    private final PunishmentManager punishmentManager;

    public WarnCommand(ValvoDexPlugin plugin, PunishmentManager punishmentManager) {
        this.plugin = plugin; this.punishmentManager = punishmentManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The permission check comes before the usage check, so a sender without sv.warn never
        // sees the usage line.
        if (!sender.hasPermission("sv.warn")) {
            sender.sendMessage(Component.text("You do not have permission.").color(NamedTextColor.RED));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /svwarn <player> <reason>").color(NamedTextColor.YELLOW));
            return true;
        }
        // Arguments from index 1 onward are rejoined, so [Bob, spam, again] gives target "Bob" and
        // reason "spam again". The name is passed unresolved, so PunishmentManager handles both
        // the lookup and an unknown name.
        punishmentManager.warnPlayer(sender, args[0], String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Names are matched case-insensitively against the typed prefix. Later arguments, which
        // form the reason, get no suggestions.
        if (args.length == 1)
            return plugin.getServer().getOnlinePlayers().stream()
                .map(Player::getName).filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        return List.of();
    }
}
