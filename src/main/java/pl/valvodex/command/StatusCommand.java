/*
 * Prints a profile summary for a named player, or for the calling player when no name is given.
 * Each lookup goes through the database manager: the player by name, then the active sponsor and
 * active wards by UUID. Players pass a rate-limit check first, while console senders skip it and
 * must supply a name. Tab completion offers online player names for the first argument.
 */
package pl.valvodex.command;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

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

public class StatusCommand implements CommandExecutor, TabCompleter {

    private final ValvoDexPlugin plugin;
    private final DatabaseManager    db;

    public StatusCommand(ValvoDexPlugin plugin, PlayerManager playerManager) {
        this.plugin = plugin; this.db = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The limiter is only consulted for players, so console use is never throttled.
        if (sender instanceof Player p && !plugin.getRateLimiter().check(p, RateLimitManager.Command.STATUS)) return true;
        String targetName = args.length == 0
            ? (sender instanceof Player p ? p.getName() : null)
            : args[0];
        // Only a non-player with no arguments reaches this null.
        if (targetName == null) { sender.sendMessage("Provide a player name."); return true; }

        Optional<PlayerData> dataOpt = db.getPlayerByName(targetName);
        if (dataOpt.isEmpty()) {
            sender.sendMessage(Component.text("Player '" + targetName + "' does not exist in the database.")
                .color(NamedTextColor.RED));
            return true;
        }

        PlayerData data = dataOpt.get();
        // Either an empty sponsor lookup or a sponsor UUID with no stored player falls through to
        // the grey placeholder text.
        String sponsorName = db.getActiveSponsor(data.getUuid())
            .flatMap(db::getPlayer)
            .map(PlayerData::getName)
            .orElse("§7none");

        List<String> wardUuids = db.getActiveWards(data.getUuid());
        // Stored minutes are split with integer division and remainder, so 135 becomes 2h 15m.
        long hours   = data.getPlaytimeMinutes() / 60;
        long minutes = data.getPlaytimeMinutes() % 60;

        sender.sendMessage(Component.text("══ Profile: " + data.getName() + " ══").color(NamedTextColor.GOLD));
        sender.sendMessage(line("Status",   data.getStatus().getDisplayName()));
        sender.sendMessage(line("Sponsor",  sponsorName));
        sender.sendMessage(line("Wards",    String.valueOf(wardUuids.size())));
        sender.sendMessage(line("Playtime", hours + "h " + minutes + "m"));
        // The legacy colour prefix makes a count of 3 show red and a count of 0 show green.
        sender.sendMessage(line("Warnings", data.getWarnCount() > 0 ? "§c" + data.getWarnCount() : "§a" + data.getWarnCount()));
        sender.sendMessage(Component.text("═══════════════════════").color(NamedTextColor.GOLD));
        return true;
    }

    /**
     * Builds one indented row with the key in grey and the value in white.
     */
    private Component line(String key, String value) {
        return Component.text("  " + key + ": ").color(NamedTextColor.GRAY)
            .append(Component.text(value).color(NamedTextColor.WHITE));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Suggestions match case-insensitively on the typed prefix, so "st" offers "Steve"; later
        // arguments get an empty list.
        if (args.length == 1)
            return plugin.getServer().getOnlinePlayers().stream()
                .map(Player::getName).filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        return List.of();
    }
}
