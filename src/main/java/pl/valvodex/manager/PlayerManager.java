/*
 * Keeps player records for online players in memory and moves them between the Bukkit server, the
 * database and the optional LuckPerms, BlueMap and Discord integrations. On join a record is
 * loaded or created and a session clock starts. A repeating task, quit handling and
 * saveAllPlaytime add the elapsed whole minutes to playtime and save the record. Sponsorship takes
 * two steps: requestVouch checks the rules and stores a pending entry keyed by the sponsor, then
 * confirmVouch consumes that entry, writes the relationship and makes the ward a Resident, and an
 * admin can revoke it later. Residents who reach the playtime threshold with no warnings are
 * promoted to Citizen from the periodic tracker.
 */
package pl.valvodex.manager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.database.DatabaseManager;
import pl.valvodex.model.PlayerData;
import pl.valvodex.model.PlayerStatus;

public class PlayerManager {

    private final ValvoDexPlugin plugin;
    private final DatabaseManager db;

    /**
     * Records of online players keyed by UUID string. Join fills it and quit removes the entry, so
     * for an offline player most methods here see null.
     */
    private final Map<String, PlayerData> cache = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds from which playtime has not yet been credited. Each credit resets it to
     * now, so the same span is never added twice.
     */
    private final Map<String, Long>       sessionStart = new ConcurrentHashMap<>();
    /**
     * Maps a sponsor's UUID to a ward's name. A sponsor has at most one pending request, and a new
     * request overwrites the old one.
     */
    private final Map<String, String>     pendingVouches = new ConcurrentHashMap<>();

    public PlayerManager(ValvoDexPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    // ─── Playtime ────────────────────────────────────────────────

    public void startPlaytimeTracker() {
        long tick = 6000L; // 5 min
        // The Bukkit scheduler runs this on the server thread, first after one interval and then
        // every interval.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();
            for (Player p : Bukkit.getOnlinePlayers()) {
                String uuid = p.getUniqueId().toString();
                Long start = sessionStart.get(uuid);
                if (start == null) continue;

                // Integer division keeps only whole minutes, so 299,999 ms elapsed credits 4
                // minutes.
                long mins = (now - start) / 60000L;
                if (mins < 1) continue;

                PlayerData data = cache.get(uuid);
                if (data == null) continue;

                data.addPlaytimeMinutes(mins);
                // The clock restarts at now, so seconds past the last whole minute are not carried
                // into the next credit.
                sessionStart.put(uuid, now);
                db.savePlayer(data);
                // The check runs after playtime is added, so a Resident who crosses the threshold
                // mid-session is promoted on this pass.
                checkCitizenPromotion(data);
            }
        }, tick, tick);
    }

    /**
     * Credits every online player's open session. It removes the session start, so a later quit or
     * a second call adds nothing for the same span.
     */
    public void saveAllPlaytime() {
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            String uuid = p.getUniqueId().toString();
            // An online player with no session start, for example after an earlier call, is
            // skipped.
            Long start = sessionStart.remove(uuid);
            if (start == null) continue;
            long mins = (now - start) / 60000L;
            PlayerData data = cache.get(uuid);
            if (data != null && mins > 0) {
                data.addPlaytimeMinutes(mins);
                db.savePlayer(data);
            }
        }
    }

    // ─── Join / Quit ─────────────────────────────────────────────

    public void onPlayerJoin(Player player) {
        String uuid = player.getUniqueId().toString();
        sessionStart.put(uuid, System.currentTimeMillis());

        // A first-time player gets a fresh record. The name is overwritten on every join, so a
        // renamed account is stored under its current name.
        PlayerData data = db.getPlayer(uuid).orElseGet(() -> PlayerData.newPlayer(uuid, player.getName()));
        data.setName(player.getName());
        data.setLastSeen(System.currentTimeMillis());
        // The record is saved before it is cached, so the database has the row before anything
        // reads the cache.
        db.savePlayer(data);
        cache.put(uuid, data);

        // BlueMap — zawsze odświeżaj marker
        if (plugin.getBlueMap() != null)
            plugin.getBlueMap().updatePlayerMarker(player, data);
    }

    public void onPlayerQuit(Player player) {
        String uuid = player.getUniqueId().toString();
        // Playtime since the last periodic credit is added before the cache entry is dropped
        // below. Doing this after the removal would find no record and lose those minutes.
        Long start = sessionStart.remove(uuid);
        if (start != null) {
            long mins = (System.currentTimeMillis() - start) / 60000L;
            PlayerData data = cache.get(uuid);
            if (data != null && mins > 0) {
                data.addPlaytimeMinutes(mins);
                db.savePlayer(data);
            }
        }
        cache.remove(uuid);
        // Only a request this player made as sponsor is cleared. An entry naming them as ward
        // stays until it expires or is confirmed.
        pendingVouches.remove(uuid);
        plugin.getRateLimiter().cleanup(player.getUniqueId());

        // BlueMap — usuń marker przy wyjściu
        if (plugin.getBlueMap() != null)
            plugin.getBlueMap().removePlayerMarker(player);
    }

    // ─── Seed ────────────────────────────────────────────────────

    /** Uses player name — player must exist in DB (i.e. they joined at least once). */
    public boolean addSeed(String playerName) {
        // The limit is checked against all stored seeds before the player is looked up. Once 20
        // seeds exist (the default), any call fails, even for a player who is already a seed.
        int limit = plugin.getConfig().getInt("seed-limit", 20);
        if (db.countSeeds() >= limit) return false;

        Optional<PlayerData> opt = db.getPlayerByName(playerName);
        if (opt.isPresent()) {
            PlayerData data = opt.get();
            data.setSeed(true);
            // Only Immigrants are raised to Resident. A Citizen keeps that status.
            if (data.getStatus() == PlayerStatus.IMMIGRANT)
                data.setStatus(PlayerStatus.RESIDENT);
            db.savePlayer(data);
            db.addToWhitelist(data.getUuid(), "admin-seed");
            db.removeGracePeriod(data.getUuid());
            // The record read from the database is a separate object from the cached one. The
            // cached copy of an online player is changed too, so its next save keeps the same seed
            // flag and status.
            cache.computeIfPresent(data.getUuid(), (k, v) -> {
                v.setSeed(true);
                if (v.getStatus() == PlayerStatus.IMMIGRANT) v.setStatus(PlayerStatus.RESIDENT);
                return v;
            });
            if (plugin.getLuckPerms() != null && plugin.getLuckPerms().isAvailable()) {
                try {
                    // Parsing happens inside the try, so a malformed UUID in the database skips
                    // only the permission sync.
                    java.util.UUID uuid = java.util.UUID.fromString(data.getUuid());
                    plugin.getLuckPerms().syncStatus(uuid, PlayerStatus.RESIDENT);
                    plugin.getLuckPerms().addPermission(uuid, "sv.vouch");
                    plugin.getLuckPerms().addPermission(uuid, "sv.seed");
                } catch (IllegalArgumentException e) { /* invalid UUID in DB — LuckPerms sync skipped */ }
            }
            return true;
        }
        // Player not in DB
        plugin.getLogger().warning("[SV] Player " + playerName + " does not exist in the database. Ask them to join first, then run addseed.");
        return false;
    }

    /**
     * Clears only the seed flag. Status, whitelist entry and permissions set by addSeed are left
     * as they are.
     */
    public boolean removeSeed(String playerName) {
        Optional<PlayerData> opt = db.getPlayerByName(playerName);
        if (opt.isEmpty()) return false;
        PlayerData data = opt.get();
        data.setSeed(false);
        db.savePlayer(data);
        cache.computeIfPresent(data.getUuid(), (k, v) -> { v.setSeed(false); return v; });
        return true;
    }

    // ─── Vouch ───────────────────────────────────────────────────

    public void requestVouch(Player sponsor, String wardName) {
        // A request the rate limiter refuses returns here with no message from this method.
        if (!plugin.getRateLimiter().check(sponsor, RateLimitManager.Command.VOUCH)) return;

        PlayerData sponsorData = cache.get(sponsor.getUniqueId().toString());
        if (sponsorData == null) { sponsor.sendMessage(err("Failed to read player data.")); return; }

        int maxVouches  = plugin.getConfig().getInt("max-active-vouches", 2);
        // Hours are turned into minutes to compare with stored playtime: 24 hours gives 1440.
        long reqMinutes = plugin.getConfig().getLong("vouch-unlock-hours", 24) * 60L;

        if (sponsorData.getStatus() == PlayerStatus.IMMIGRANT) {
            sponsor.sendMessage(err("Immigrants cannot sponsor players.")); return;
        }
        if (sponsorData.getActiveVouchCount() >= maxVouches) {
            sponsor.sendMessage(err("You already have " + maxVouches + "/" + maxVouches + " active sponsorships. You reached the limit.")); return;
        }
        // Seeds skip the playtime requirement. Every other non-Immigrant needs reqMinutes.
        if (!sponsorData.isSeed() && sponsorData.getPlaytimeMinutes() < reqMinutes) {
            // With 1440 required and 440 played, rem is 1000, which is shown as 16h 40m.
            long rem = reqMinutes - sponsorData.getPlaytimeMinutes();
            sponsor.sendMessage(err("Not enough playtime. Missing: §e" + rem/60 + "h " + rem%60 + "m§c (required " + plugin.getConfig().getLong("vouch-unlock-hours", 24) + "h)."));
            return;
        }

        // The ward must be online, because only online players are in the cache that is read next.
        Player ward = Bukkit.getPlayer(wardName);
        if (ward == null)                        { sponsor.sendMessage(err("Player '" + wardName + "' is not online.")); return; }
        if (ward.equals(sponsor))               { sponsor.sendMessage(err("You cannot sponsor yourself.")); return; }

        PlayerData wardData = cache.get(ward.getUniqueId().toString());
        if (wardData == null)                   { sponsor.sendMessage(err("Missing target player data.")); return; }
        if (wardData.getStatus() != PlayerStatus.IMMIGRANT) {
            sponsor.sendMessage(err(ward.getName() + " is not an Immigrant.")); return;
        }
        // This check uses the database, so a sponsorship made by another sponsor is seen even if
        // it is not in memory.
        if (db.getActiveSponsor(wardData.getUuid()).isPresent()) {
            sponsor.sendMessage(err(ward.getName() + " already has a sponsor.")); return;
        }

        String sponsorUuid = sponsor.getUniqueId().toString();
        // The ward is stored by name, so confirmVouch must find the player by that name again.
        pendingVouches.put(sponsorUuid, ward.getName());

        sponsor.sendMessage(Component.text("══════════════════════════════════").color(NamedTextColor.DARK_GRAY));
        sponsor.sendMessage(Component.text("  ⚠ You are sponsoring: ").color(NamedTextColor.YELLOW)
                .append(Component.text(ward.getName()).color(NamedTextColor.WHITE)));
        sponsor.sendMessage(Component.text("  • If they get banned, you may be punished too.").color(NamedTextColor.RED));
        sponsor.sendMessage(Component.text("  • Only admins can revoke sponsorships.").color(NamedTextColor.RED));
        // Shows the slot count as it will be after confirming, so with 1 of 2 used it shows 2/2.
        sponsor.sendMessage(Component.text("  • Slots: ").color(NamedTextColor.GRAY)
                .append(Component.text((sponsorData.getActiveVouchCount() + 1) + "/" + maxVouches).color(NamedTextColor.YELLOW)));
        sponsor.sendMessage(Component.text("  Confirm: §a/vouch confirm  §7(30s)").color(NamedTextColor.GRAY));
        sponsor.sendMessage(Component.text("══════════════════════════════════").color(NamedTextColor.DARK_GRAY));

        // 600 ticks is 30 seconds at 20 ticks per second. The entry is removed only if it still
        // names this ward, so a newer request for another ward is not cancelled.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (ward.getName().equals(pendingVouches.get(sponsorUuid))) {
                pendingVouches.remove(sponsorUuid);
                if (sponsor.isOnline())
                    sponsor.sendMessage(Component.text("Sponsorship request for " + ward.getName() + " expired.").color(NamedTextColor.GRAY));
            }
        }, 600L);
    }

    public void confirmVouch(Player sponsor) {
        if (!plugin.getRateLimiter().check(sponsor, RateLimitManager.Command.VOUCH_CONFIRM)) return;

        String sponsorUuid = sponsor.getUniqueId().toString();
        // Removing the entry consumes it, so a second confirm fails and the expiry task later
        // finds nothing to remove.
        String wardName = pendingVouches.remove(sponsorUuid);

        if (wardName == null) {
            sponsor.sendMessage(err("No pending sponsorship request. Use /vouch <player>.")); return;
        }

        Player ward = Bukkit.getPlayer(wardName);
        // The ward is looked up by the stored name, so a ward who has left the server by now fails
        // here.
        if (ward == null) { sponsor.sendMessage(err("Player left the server.")); return; }

        PlayerData wardData = cache.get(ward.getUniqueId().toString());
        // A ward with no cached record makes this return with no message.
        if (wardData == null) return;

        // Memory, whitelist and messages are changed only if this write succeeds. On failure the
        // pending entry is already gone, and the sponsor must request again.
        boolean ok = db.createRelationshipAtomic(sponsorUuid, wardData.getUuid());
        if (!ok) {
            sponsor.sendMessage(err("Database error. Try again.")); return;
        }

        wardData.setStatus(PlayerStatus.RESIDENT);
        cache.put(wardData.getUuid(), wardData);

        PlayerData sponsorData = cache.get(sponsorUuid);
        // Only a cached sponsor record is counted up. Otherwise the slot count in the message
        // below shows "?".
        if (sponsorData != null) sponsorData.incrementActiveVouchCount();

        // The sponsor's name is saved as the whitelist source, as "admin-seed" is for seeds.
        db.addToWhitelist(wardData.getUuid(), sponsor.getName());
        db.removeGracePeriod(wardData.getUuid());

        sponsor.sendMessage(
                Component.text("✔ You sponsored ").color(NamedTextColor.GREEN)
                        .append(Component.text(ward.getName()).color(NamedTextColor.WHITE))
                        .append(Component.text(". Slots: " +
                                (sponsorData != null ? sponsorData.getActiveVouchCount() : "?") + "/" +
                                plugin.getConfig().getInt("max-active-vouches", 2)).color(NamedTextColor.GREEN)));

        ward.sendMessage(
                Component.text("✔ ").color(NamedTextColor.GREEN)
                        .append(Component.text(sponsor.getName()).color(NamedTextColor.AQUA))
                        .append(Component.text(" sponsored you! You are now a Resident!").color(NamedTextColor.GREEN)));

        // Broadcasting is on unless broadcast-vouches is set to false.
        if (plugin.getConfig().getBoolean("broadcast-vouches", true)) {
            Bukkit.broadcast(
                    Component.text("[SV] ").color(NamedTextColor.DARK_GREEN)
                            .append(Component.text(sponsor.getName()).color(NamedTextColor.WHITE))
                            .append(Component.text(" → ").color(NamedTextColor.GREEN))
                            .append(Component.text(ward.getName()).color(NamedTextColor.WHITE)));
        }

        plugin.getVisualManager().playVouchEffect(sponsor, ward);

        if (plugin.getLuckPerms() != null && plugin.getLuckPerms().isAvailable()) {
            // The UUID comes from a live player, so no parse error can happen here, unlike in the
            // admin and seed paths.
            plugin.getLuckPerms().syncStatus(ward.getUniqueId(), PlayerStatus.RESIDENT);
            plugin.getLuckPerms().addPermission(ward.getUniqueId(), "sv.vouch");
        }

        // BlueMap — odśwież kolor markera na Resident
        if (plugin.getBlueMap() != null)
            plugin.getBlueMap().updatePlayerMarker(ward, wardData);

        // Discord webhook
        if (plugin.getDiscord() != null) {
            plugin.getDiscord().notifyVouch(sponsor.getName(), ward.getName());
        }
    }

    // ─── Admin Revoke ────────────────────────────────────────────

    public void adminRevokeVouch(Player admin, String wardName) {
        if (!plugin.getRateLimiter().check(admin, RateLimitManager.Command.UNVOUCH_ADMIN)) return;

        // The ward is found in the database, so an offline ward can have the sponsorship revoked
        // too.
        Optional<PlayerData> wardOpt = db.getPlayerByName(wardName);
        if (wardOpt.isEmpty()) { admin.sendMessage(err("Player '" + wardName + "' does not exist.")); return; }

        PlayerData wardData = wardOpt.get();
        // Gives the UUID of the sponsor whose relationship was removed. Empty means the ward had
        // no active sponsor.
        Optional<String> sponsorUuid = db.revokeRelationshipAtomic(wardData.getUuid());
        if (sponsorUuid.isEmpty()) { admin.sendMessage(err(wardName + " has no active sponsorship.")); return; }

        wardData.setStatus(PlayerStatus.IMMIGRANT);
        cache.put(wardData.getUuid(), wardData);
        // Only a cached sponsor record has its count lowered here.
        cache.computeIfPresent(sponsorUuid.get(), (k, v) -> { v.decrementActiveVouchCount(); return v; });

        db.removeFromWhitelist(wardData.getUuid());
        // With the default 24 hours, expiresAt is now plus 86,400,000 ms. Zero or a negative value
        // clears any grace period.
        long graceHours = plugin.getConfig().getLong("grace-period-hours", 24);
        if (graceHours > 0) {
            long expiresAt = System.currentTimeMillis() + graceHours * 3_600_000L;
            db.setGracePeriod(wardData.getUuid(), expiresAt);
        } else {
            db.removeGracePeriod(wardData.getUuid());
        }

        Player wardPlayer = Bukkit.getPlayer(UUID.fromString(wardData.getUuid()));
        // Only an online ward is kicked. An offline ward sees the result at the next join through
        // the whitelist and grace data.
        if (wardPlayer != null) {
            wardPlayer.kick(
                    Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━\n Your sponsorship has been\n revoked by an administrator.\n Contact server staff.\n━━━━━━━━━━━━━━━━━━━━━━━━━")
                            .color(NamedTextColor.RED));
        }

        if (plugin.getLuckPerms() != null && plugin.getLuckPerms().isAvailable()) {
            try {
                // As in addSeed, a malformed stored UUID skips only the permission sync.
                UUID wUuid = UUID.fromString(wardData.getUuid());
                plugin.getLuckPerms().syncStatus(wUuid, PlayerStatus.IMMIGRANT);
                plugin.getLuckPerms().removePermission(wUuid, "sv.vouch");
            } catch (IllegalArgumentException ignored) {
                // Invalid UUID in the DB — LuckPerms sync skipped
            }
        }

        // Discord webhook – Admin revoke
        if (plugin.getDiscord() != null) {
            plugin.getDiscord().notifyRevoke(admin.getName() + " [admin]", wardData.getName());
        }

        // The sponsor's name is read from the database for the message. "?" is shown if the record
        // is gone.
        String sponsorName = db.getPlayer(sponsorUuid.get()).map(PlayerData::getName).orElse("?");
        admin.sendMessage(
                Component.text("✔ Revoked sponsorship: ").color(NamedTextColor.GREEN)
                        .append(Component.text(sponsorName).color(NamedTextColor.GOLD))
                        .append(Component.text(" → ").color(NamedTextColor.WHITE))
                        .append(Component.text(wardName).color(NamedTextColor.YELLOW))
                        .append(Component.text(". Player kicked.").color(NamedTextColor.GREEN)));

        plugin.getLogger().info("[SV] Admin " + admin.getName() + " revoked sponsorship " + sponsorName + "→" + wardName);
    }

    // ─── Citizen Promotion ───────────────────────────────────────

    private void checkCitizenPromotion(PlayerData data) {
        // Only Residents can be promoted, and a single warning blocks promotion.
        if (data.getStatus() != PlayerStatus.RESIDENT) return;
        if (data.getWarnCount() > 0) return; // warnings block promotion
        // The default of 50 hours means 3000 minutes of playtime.
        long req = plugin.getConfig().getLong("citizen-hours", 50) * 60L;
        if (data.getPlaytimeMinutes() < req) return;

        // The new status is saved right away. The effects, permission sync, map marker and
        // broadcast follow in a task on a later server tick.
        data.setStatus(PlayerStatus.CITIZEN);
        db.savePlayer(data);

        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player may have left before the task runs. Effects and the map marker then need
            // the player and are skipped, but the sync, webhook and broadcast still happen.
            Player p = Bukkit.getPlayer(UUID.fromString(data.getUuid()));
            if (p != null) {
                plugin.getVisualManager().playCitizenPromotion(p);
                plugin.getVisualManager().clearImmigrantBar(p);
            }
            if (plugin.getLuckPerms() != null && plugin.getLuckPerms().isAvailable()) {
                try {
                    plugin.getLuckPerms().syncStatus(UUID.fromString(data.getUuid()), PlayerStatus.CITIZEN);
                } catch (IllegalArgumentException ignored) {
                    // UUID corrupted in DB — promotion committed to DB, LuckPerms sync skipped
                }
            }
            if (plugin.getBlueMap() != null && p != null)
                plugin.getBlueMap().updatePlayerMarker(p, data);
            // Webhook Discord – Citizen promotion
            if (plugin.getDiscord() != null)
                plugin.getDiscord().notifyCitizenPromotion(data.getName());
            Bukkit.broadcast(
                    Component.text("[SV] ⭐ ").color(NamedTextColor.GOLD)
                            .append(Component.text(data.getName()).color(NamedTextColor.WHITE))
                            .append(Component.text(" became a Citizen!").color(NamedTextColor.GOLD)));
        });
    }

    // ─── Trust tree ──────────────────────────────────────────────

    public List<String> buildTrustTree(String rootUuid, int maxDepth) {
        // Returns one formatted line per player, listed depth first from the root. maxDepth counts
        // levels below the root, so 2 gives the root, its wards and their wards.
        List<String> lines = new ArrayList<>();
        buildTreeRecursive(rootUuid, maxDepth, 0, lines, new HashSet<>());
        return lines;
    }

    private void buildTreeRecursive(String uuid, int maxDepth, int depth,
                                    List<String> lines, Set<String> visited) {
        // The visited set stops loops in the graph, so a player reached twice is listed only at
        // the first place found.
        if (depth > maxDepth || visited.contains(uuid)) return;
        visited.add(uuid);

        PlayerData d = db.getPlayer(uuid).orElse(null);
        // A UUID with no stored record is dropped along with everything below it.
        if (d == null) return;

        String indent  = "  ".repeat(depth);
        String marker  = (depth == 0) ? "★ " : "└─ ";
        // Playtime is rounded down to whole hours: 125 minutes shows as 2h.
        String hours   = (d.getPlaytimeMinutes() / 60L) + "h";
        // The section-sign codes are legacy color codes: red for the warning count, then a reset.
        String warns   = d.getWarnCount() > 0 ? " §c[!" + d.getWarnCount() + "]§r" : "";
        String seed    = d.isSeed() ? " §6[SEED]§r" : "";

        int maxVouches = plugin.getConfig().getInt("max-active-vouches", 2);
        String slots   = " §7[" + d.getActiveVouchCount() + "/" + maxVouches + "]§r";
        lines.add(indent + marker + d.getName() + " " + d.getStatus().getDisplayName() +
                " §7(" + hours + ")" + slots + warns + seed);

        // Wards are visited after the parent's line is added, so each player appears above their
        // wards, one level deeper.
        for (String wardUuid : db.getActiveWards(uuid))
            buildTreeRecursive(wardUuid, maxDepth, depth + 1, lines, visited);
    }

    // ─── Utils ───────────────────────────────────────────────────

    public boolean isImmigrant(Player p) {
        PlayerData d = cache.get(p.getUniqueId().toString());
        // A player with no cached record counts as an Immigrant.
        return d == null || d.getStatus() == PlayerStatus.IMMIGRANT;
    }

    public PlayerData getPlayerData(Player p)       { return cache.get(p.getUniqueId().toString()); }
    public PlayerData getOrLoad(String uuid) {
        // The cached copy is preferred. A record loaded from the database is not added to the
        // cache, and null means no record exists.
        return cache.containsKey(uuid) ? cache.get(uuid) : db.getPlayer(uuid).orElse(null);
    }

    private Component err(String msg) {
        return Component.text(msg).color(NamedTextColor.RED);
    }

    /**
     * Returns the live map, so callers share its state with the vouch flow and its expiry tasks.
     */
    public Map<String, String> getPendingVouches() { return pendingVouches; }
    public DatabaseManager getDb()                 { return db; }
}
