/*
 * Shows the trust relationships around a player as text lines produced by the player manager. The
 * root is resolved by name through the database manager, defaulting to the calling player when no
 * name is given. Players are rate-limited first, while console senders skip the limiter but must
 * name a target. Each tree line is converted from legacy colour codes before sending, and tab
 * completion suggests online player names.
 */
package pl.valvodex.command;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.database.DatabaseManager;
import pl.valvodex.manager.PlayerManager;
import pl.valvodex.manager.RateLimitManager;
import pl.valvodex.model.PlayerData;

public class TrustTreeCommand implements CommandExecutor, TabCompleter {

    private final ValvoDexPlugin plugin;
    private final PlayerManager      playerManager;
    private final DatabaseManager    db;

    public TrustTreeCommand(ValvoDexPlugin plugin, PlayerManager playerManager) {
        this.plugin = plugin; this.playerManager = playerManager; this.db = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (sender instanceof Player p && !plugin.getRateLimiter().check(p, RateLimitManager.Command.TREE)) return true;
        String targetName = args.length == 0
            ? (sender instanceof Player p ? p.getName() : null)
            : args[0];
        // Only a console sender without arguments reaches this branch.
        if (targetName == null) { sender.sendMessage("Provide a player name."); return true; }

        Optional<PlayerData> rootOpt = db.getPlayerByName(targetName);
        if (rootOpt.isEmpty()) {
            sender.sendMessage(Component.text("Player '" + targetName + "' does not exist.").color(NamedTextColor.RED));
            return true;
        }

        // The tree is built from the stored UUID of the root, with 6 passed through to the builder
        // unchanged.
        List<String> tree = playerManager.buildTrustTree(rootOpt.get().getUuid(), 6);

        // The header shows the name exactly as typed rather than the name stored in the database.
        sender.sendMessage(Component.text("══ Trust Tree: " + targetName + " ══").color(NamedTextColor.GOLD));
        if (tree.isEmpty()) {
            sender.sendMessage(Component.text("  (no relationships)").color(NamedTextColor.GRAY));
        } else {
            for (String line : tree) {
                // Lines are parsed with the section-sign serializer, so colour codes embedded by
                // the tree builder render as colours instead of raw characters.
                sender.sendMessage(LegacyComponentSerializer.legacySection().deserialize(line));
            }
        }
        sender.sendMessage(Component.text("═══════════════════════").color(NamedTextColor.GOLD));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Completion works only on the first argument and matches online names by case-insensitive
        // prefix.
        if (args.length == 1)
            return plugin.getServer().getOnlinePlayers().stream()
                .map(Player::getName).filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        return List.of();
    }
}
