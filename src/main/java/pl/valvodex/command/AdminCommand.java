/*
 * Handles the /svadmin command and its tab completion for seeds, sponsorship revocation,
 * whitelist, manual status, player info, trust trees, integrity checks, backups and reload. Every
 * call first requires the sv.admin permission. It then picks a branch from the lowercased first
 * argument and checks player names against a strict pattern before any lookup. Seed and revoke
 * changes go through PlayerManager. Lookups, whitelist edits and the integrity check go straight
 * to the plugin's DatabaseManager. Work that may be slow runs off the main thread, and its reply
 * is sent back on it.
 */
package pl.valvodex.command;

import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.database.DatabaseManager;
import pl.valvodex.manager.PlayerManager;
import pl.valvodex.model.PlayerData;

public class AdminCommand implements CommandExecutor, TabCompleter {
    /**
     * Accepts 3 to 16 ASCII letters, digits or underscores; for example "Steve_01" matches while
     * "ab" and "a-b" are rejected.
     */
    private static final String NAME_PATTERN = "^[A-Za-z0-9_]{3,16}$";

    private final ValvoDexPlugin plugin;
    private final PlayerManager pm;
    /**
     * Taken from the plugin at construction time, so this command must be built after the database
     * manager is assigned, as onEnable does.
     */
    private final DatabaseManager db;

    public AdminCommand(ValvoDexPlugin plugin, PlayerManager pm) {
        this.plugin = plugin; this.pm = pm;
        this.db = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The permission check comes before everything else, including the help output, so
        // unauthorised senders learn nothing about the subcommands.
        if (!sender.hasPermission("sv.admin")) {
            sender.sendMessage(net.kyori.adventure.text.Component.text("You do not have permission.").color(NamedTextColor.RED));
            return true;
        }
        // Returning true in every path keeps Bukkit from printing the plugin.yml usage text.
        if (args.length == 0) { help(sender); return true; }

        // Lowercasing makes "AddSeed" and "addseed" the same branch; player names in later
        // arguments keep their case.
        switch (args[0].toLowerCase()) {
            // ── Seeds ──────────────────────────────────────────────
            case "addseed" -> {
                if (args.length < 2) { sender.sendMessage(usage("/svadmin addseed <player>")); return true; }
                if (!isValidName(args[1])) { sender.sendMessage(net.kyori.adventure.text.Component.text("Invalid player name.").color(NamedTextColor.RED)); return true; }
                // The count in the success message is queried after addSeed, so it already
                // includes the new seed; the limit defaults to 20 when "seed-limit" is not set.
                boolean ok = pm.addSeed(args[1]);
                sender.sendMessage(ok ? net.kyori.adventure.text.Component.text("✔ " + args[1] + " added as Seed (" + db.countSeeds() + "/" + plugin.getConfig().getInt("seed-limit", 20) + ").").color(NamedTextColor.GREEN)
                        : net.kyori.adventure.text.Component.text("Operation failed. Player must have joined before, or the limit was reached.").color(NamedTextColor.RED));
            }

            case "removeseed" -> {
                if (args.length < 2) { sender.sendMessage(usage("/svadmin removeseed <player>")); return true; }
                if (!isValidName(args[1])) { sender.sendMessage(net.kyori.adventure.text.Component.text("Invalid player name.").color(NamedTextColor.RED)); return true; }
                boolean ok = pm.removeSeed(args[1]);
                sender.sendMessage(ok ? net.kyori.adventure.text.Component.text("✔ Removed " + args[1] + " from seeds.").color(NamedTextColor.GREEN)
                        : net.kyori.adventure.text.Component.text("Player not found.").color(NamedTextColor.RED));
            }

            case "listseeds" -> {
                // Each listed seed triggers one more getActiveWards query to count its wards, so
                // the reply costs one database call per seed.
                var seeds = db.getAllSeeds();
                int limit = plugin.getConfig().getInt("seed-limit", 20);
                sender.sendMessage(net.kyori.adventure.text.Component.text("━━ Seeds (" + seeds.size() + "/" + limit + ") ━━").color(NamedTextColor.GOLD));
                if (seeds.isEmpty()) {
                    sender.sendMessage(net.kyori.adventure.text.Component.text("  (none)").color(NamedTextColor.DARK_GRAY));
                } else {
                    seeds.forEach(s -> sender.sendMessage(net.kyori.adventure.text.Component.text("  ★ " + s.getName()
                            + " | " + s.getStatus().name()
                            + " | wards: " + db.getActiveWards(s.getUuid()).size()).color(NamedTextColor.YELLOW)));
                }
            }

            // ── Sponsorship Revocation ─────────────────────────────
            case "revoke" -> {
                // Only an in-game player can revoke, because that player object is passed to
                // adminRevokeVouch; console senders get a plain-text refusal.
                if (sender instanceof org.bukkit.entity.Player p) {
                    if (args.length < 2) { sender.sendMessage(usage("/svadmin revoke <ward>")); return true; }
                    if (!isValidName(args[1])) { sender.sendMessage(net.kyori.adventure.text.Component.text("Invalid player name.").color(NamedTextColor.RED)); return true; }
                    pm.adminRevokeVouch(p, args[1]);
                } else sender.sendMessage("Only a player can use this command.");
            }

            // ── Whitelist ──────────────────────────────────────────
            case "whitelist" -> {
                if (args.length < 3) { sender.sendMessage(usage("/svadmin whitelist <add|remove> <player>")); return true; }
                if (!isValidName(args[2])) { sender.sendMessage(net.kyori.adventure.text.Component.text("Invalid player name.").color(NamedTextColor.RED)); return true; }
                // The player must already exist in the database before either action. An add
                // records the executing player's name, or "Console" for non-player senders, as who
                // added the entry.
                String sub = args[1].toLowerCase();
                var wOpt = db.getPlayerByName(args[2]);
                if (wOpt.isEmpty()) {
                    sender.sendMessage(net.kyori.adventure.text.Component.text("Player does not exist.").color(NamedTextColor.RED));
                    return true;
                }
                if (sub.equals("add")) {
                    db.addToWhitelist(wOpt.get().getUuid(), sender instanceof org.bukkit.entity.Player p ? p.getName() : "Console");
                    sender.sendMessage(net.kyori.adventure.text.Component.text("✔ " + args[2] + " added to whitelist.").color(NamedTextColor.GREEN));
                } else if (sub.equals("remove")) {
                    db.removeFromWhitelist(wOpt.get().getUuid());
                    sender.sendMessage(net.kyori.adventure.text.Component.text("✔ " + args[2] + " removed from whitelist.").color(NamedTextColor.GREEN));
                }
            }

            // ── Set Player Status Manually ─────────────────────────
            case "setstatus" -> {
                if (args.length < 3) { sender.sendMessage(usage("/svadmin setstatus <player> <IMMIGRANT|RESIDENT|CITIZEN>")); return true; }
                if (!isValidName(args[1])) { sender.sendMessage(net.kyori.adventure.text.Component.text("Invalid player name.").color(NamedTextColor.RED)); return true; }
                var opt = db.getPlayerByName(args[1]);
                if (opt.isEmpty()) {
                    sender.sendMessage(net.kyori.adventure.text.Component.text("Player does not exist.").color(NamedTextColor.RED));
                    return true;
                }
                // PlayerStatus.valueOf throws IllegalArgumentException for unknown names, which is
                // caught and reported; uppercasing first lets "citizen" resolve to CITIZEN. The
                // change is made on the object from getOrLoad and then saved with savePlayer.
                try {
                    var d = pm.getOrLoad(opt.get().getUuid());
                    d.setStatus(pl.valvodex.model.PlayerStatus.valueOf(args[2].toUpperCase()));
                    db.savePlayer(d);
                    sender.sendMessage(net.kyori.adventure.text.Component.text("✔ Status " + args[1] + " -> " + d.getStatus().getDisplayName()).color(NamedTextColor.GREEN));
                } catch (IllegalArgumentException e) { sender.sendMessage(net.kyori.adventure.text.Component.text("Unknown status.").color(NamedTextColor.RED)); }
            }

            // ── Player Info ────────────────────────────────────────
            case "info" -> {
                if (args.length < 2) { sender.sendMessage(usage("/svadmin info <player>")); return true; }
                if (!isValidName(args[1])) { sender.sendMessage(net.kyori.adventure.text.Component.text("Invalid player name.").color(NamedTextColor.RED)); return true; }
                var opt = db.getPlayerByName(args[1]);
                if (opt.isEmpty()) {
                    sender.sendMessage(net.kyori.adventure.text.Component.text("Player does not exist.").color(NamedTextColor.RED));
                    return true;
                }
                var d = opt.get();
                int maxVouches = plugin.getConfig().getInt("max-active-vouches", 2);
                // The active sponsor's UUID is resolved to a name through a second lookup; both a
                // missing sponsor and a missing sponsor record show "none".
                String sponsor = db.getActiveSponsor(d.getUuid())
                        .flatMap(db::getPlayer).map(PlayerData::getName).orElse("none");
                var wards = db.getActiveWards(d.getUuid());
                // Wards whose player record cannot be loaded appear as "?" instead of dropping out
                // of the list.
                var wNames = wards.stream().map(u -> db.getPlayer(u).map(PlayerData::getName).orElse("?")).toList();
                sender.sendMessage(net.kyori.adventure.text.Component.text("━━ Info: " + d.getName() + " ━━").color(NamedTextColor.GOLD));
                // Playtime minutes are split into hours and remainder, for example 135 minutes
                // becomes "2h 15m"; slots show the active vouch count against
                // "max-active-vouches", default 2.
                for (var row : List.of(
                        new String[]{"UUID",     d.getUuid()},
                        new String[]{"Status",   d.getStatus().name()},
                        new String[]{"Seed",     String.valueOf(d.isSeed())},
                        new String[]{"Whitelist",String.valueOf(db.isWhitelisted(d.getUuid()))},
                        new String[]{"Sponsor",  sponsor},
                        new String[]{"Wards",    wNames.isEmpty() ? "none" : String.join(", ", wNames)},
                        new String[]{"Slots",    d.getActiveVouchCount() + "/" + maxVouches},
                        new String[]{"Playtime", (d.getPlaytimeMinutes() / 60) + "h " + (d.getPlaytimeMinutes() % 60) + "m"},
                        new String[]{"Warnings", String.valueOf(d.getWarnCount())}
                )) sender.sendMessage(net.kyori.adventure.text.Component.text("  " + row[0] + ": ").color(NamedTextColor.GRAY)
                        .append(net.kyori.adventure.text.Component.text(row[1]).color(NamedTextColor.WHITE)));
                // CoreProtect history is sent only to in-game senders, and only when that
                // integration is available.
                if (sender instanceof org.bukkit.entity.Player p)
                    plugin.showCoreProtectHistory(p, d.getName());
            }

            // ── Ban Chain ──────────────────────────────────────────
            case "banchain" -> {
                if (args.length < 2) { sender.sendMessage(usage("/svadmin banchain <player>")); return true; }
                if (!isValidName(args[1])) { sender.sendMessage(net.kyori.adventure.text.Component.text("Invalid player name.").color(NamedTextColor.RED)); return true; }
                // Players get the clickable tree from TrustTreeRenderer; the console gets the
                // plain lines from buildTrustTree with 10 as its second argument, and nothing at
                // all if the name is unknown.
                if (sender instanceof org.bukkit.entity.Player p) {
                    plugin.getTrustTreeRenderer().sendClickableTree(p, args[1]);
                } else {
                    var opt = db.getPlayerByName(args[1]);
                    opt.ifPresent(d -> pm.buildTrustTree(d.getUuid(), 10).forEach(sender::sendMessage));
                }
            }

            // ── Integrity Check ────────────────────────────────────
            case "integrity" -> {
                sender.sendMessage(net.kyori.adventure.text.Component.text("⏳ Running integrity validation...").color(NamedTextColor.YELLOW));
                // The check runs on an async thread, and the reply is scheduled back onto the main
                // thread with runTask; yellow means some records were fixed.
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    int fixed = db.runIntegrityCheck();
                    plugin.getServer().getScheduler().runTask(plugin, () ->
                        sender.sendMessage(net.kyori.adventure.text.Component.text("✔ Validation completed. Fixed: " + fixed + " records.")
                                .color(fixed > 0 ? NamedTextColor.YELLOW : NamedTextColor.GREEN)));
                });
            }

            // ── Backup ─────────────────────────────────────────────
            case "backup" -> {
                sender.sendMessage(net.kyori.adventure.text.Component.text("⏳ Creating backup...").color(NamedTextColor.YELLOW));
                // The completion message is sent on a fixed 60-tick delay after backupNow returns.
                plugin.getBackupManager().backupNow();
                plugin.getServer().getScheduler().runTaskLater(plugin, () ->
                    sender.sendMessage(net.kyori.adventure.text.Component.text("✔ Backup completed!").color(NamedTextColor.GREEN)), 60L);
            }

            // ── Reload ─────────────────────────────────────────────
            case "reload" -> { plugin.reloadConfig(); plugin.reloadLanguageSetting(); plugin.getRateLimiter().reload();
                // The config is reloaded before the language check and the rate limiter so both
                // read the new values.
                sender.sendMessage(net.kyori.adventure.text.Component.text("✔ Config, language and rate limits reloaded.").color(NamedTextColor.GREEN)); }

            // Any unrecognised subcommand falls back to the help listing.
            default -> help(sender);
        }
        return true;
    }

    /**
     * Only text is sent here; no permission check is repeated, because the single caller has
     * already checked it.
     */
    private void help(CommandSender s) {
        s.sendMessage(net.kyori.adventure.text.Component.text("━━ ValvoDex Admin v2.1 ━━").color(NamedTextColor.GOLD));
        for (String line : java.util.List.of(
                "addseed <player>              - Add player to seeds",
                "removeseed <player>           - Remove player from seeds",
                "listseeds                     - Show seeds list",
                "revoke <ward>                 - [ADMIN] Revoke sponsorship",
                "whitelist <add|remove> <player> - Manage whitelist",
                "setstatus <player> <status>   - Set player status manually",
                "info <player>                 - Full player profile",
                "banchain <player>             - Trust tree for ban analysis",
                "integrity                     - Run DB integrity validation",
                "backup                        - Run instant backup",
                "reload                        - Reload config"
        )) s.sendMessage(net.kyori.adventure.text.Component.text("  /svadmin " + line).color(NamedTextColor.YELLOW));
    }

    /**
     * Builds the yellow "Usage:" line shared by every branch whose arguments are too few.
     */
    private net.kyori.adventure.text.Component usage(String u) {
        return net.kyori.adventure.text.Component.text("Usage: " + u).color(NamedTextColor.YELLOW);
    }

    /**
     * Null input is rejected before matching, so a missing argument never throws here.
     */
    private boolean isValidName(String name) {
        return name != null && name.matches(NAME_PATTERN);
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command c, String l, String[] a) {
        // First-argument suggestions are the subcommand names, filtered by a case-insensitive
        // prefix of what has been typed.
        if (a.length == 1) return List.of("addseed","removeseed","listseeds","revoke","whitelist","setstatus","info","banchain","integrity","backup","reload")
                .stream().filter(x -> x.startsWith(a[0].toLowerCase())).collect(Collectors.toList());
        if (a.length == 2) {
            // Whitelist actions are offered unfiltered; every other subcommand gets online player
            // names as its second argument, even ones such as listseeds that take no argument.
            if (a[0].equalsIgnoreCase("whitelist")) return List.of("add", "remove");
            return plugin.getServer().getOnlinePlayers().stream().map(org.bukkit.entity.Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(a[1].toLowerCase())).collect(Collectors.toList());
        }
        // Only setstatus has third-argument suggestions; every other position gets an empty list.
        if (a.length == 3 && a[0].equalsIgnoreCase("setstatus"))
            return List.of("IMMIGRANT","RESIDENT","CITIZEN");
        return List.of();
    }
}
