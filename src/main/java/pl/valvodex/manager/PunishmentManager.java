/*
 * Issues warnings and records detected bans, then passes each one up to the punished player's
 * active sponsor as a "mirror" punishment. warnPlayer and onPlayerBanned each write a punishment
 * row for the target and then call applyMirrorKarma. applyMirrorKarma finds the sponsor and picks
 * a mirrored warn or ban from config. Player records are fetched through PlayerManager.getOrLoad,
 * so warn counts are raised on the copy it hands out and then saved to the database.
 */
package pl.valvodex.manager;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.database.DatabaseManager;
import pl.valvodex.model.PlayerData;
import pl.valvodex.model.PlayerStatus;

/**
 * Handles WARN punishment and tracking BAN events for mirror karma.
 */
public class PunishmentManager {

    private final ValvoDexPlugin plugin;
    private final DatabaseManager    db;
    private final PlayerManager      playerManager;

    public PunishmentManager(ValvoDexPlugin plugin, DatabaseManager db, PlayerManager playerManager) {
        this.plugin        = plugin;
        this.db            = db;
        this.playerManager = playerManager;
    }

    public void warnPlayer(CommandSender issuer, String targetName, String reason) {
        // Console senders are passed as null, which the rate limiter always lets through; a player
        // still on cooldown is told to wait and nothing is recorded.
        if (!plugin.getRateLimiter().check(
                issuer instanceof Player p ? p : null,
                pl.valvodex.manager.RateLimitManager.Command.WARN)) return;
        String issuedBy = issuer instanceof Player p ? p.getName() : "Console";

        // The name is resolved through the database, so players who are offline but known can be
        // warned; unknown names stop here.
        Optional<PlayerData> targetOpt = db.getPlayerByName(targetName);
        if (targetOpt.isEmpty()) {
            issuer.sendMessage(Component.text("Player '" + targetName + "' does not exist.").color(NamedTextColor.RED));
            return;
        }

        // The record is re-fetched by UUID through PlayerManager so that the warn count is raised
        // on the instance it hands out, not on the raw database row.
        PlayerData target = playerManager.getOrLoad(targetOpt.get().getUuid());
        // The history row is written first, then the count is raised and saved, so the number
        // shown below already includes this warn (a third warn shows "warn #3").
        db.addPunishment(target.getUuid(), "WARN", reason, issuedBy);
        target.incrementWarnCount();
        db.savePlayer(target);

        Player targetPlayer = Bukkit.getPlayer(UUID.fromString(target.getUuid()));
        if (targetPlayer != null) {
            // The effect receives the new count together with the max-warns setting, which
            // defaults to 3.
            plugin.getVisualManager().playWarnEffect(targetPlayer, target.getWarnCount(),
                    plugin.getConfig().getInt("max-warns", 3));
            targetPlayer.sendMessage(Component.text("⚠ Warning from " + issuedBy + ": ").color(NamedTextColor.RED)
                    .append(Component.text(reason).color(NamedTextColor.YELLOW)));
        }

        issuer.sendMessage(Component.text("✔ Warned " + target.getName()
                + " (warn #" + target.getWarnCount() + ").").color(NamedTextColor.GREEN));

        if (plugin.getDiscord() != null) {
            plugin.getDiscord().notifyWarn(target.getName(), reason, issuedBy, target.getWarnCount());
        }
        // Mirroring runs last, after the target has been punished and notified.
        applyMirrorKarma(target, "WARN", reason, issuedBy);
    }

    /** Records a detected ban and applies mirror karma to the ward's sponsor. */
    public void onPlayerBanned(String bannedUuid, String reason, String bannedBy) {
        // If no record can be loaded, the ban is neither recorded nor mirrored.
        PlayerData target = playerManager.getOrLoad(bannedUuid);
        if (target == null) return;
        db.addPunishment(bannedUuid, "BAN", reason, bannedBy);
        // Besides the history row, a banned player is taken off the whitelist.
        db.removeFromWhitelist(bannedUuid);
        applyMirrorKarma(target, "BAN", reason, bannedBy);
    }

    /**
     * Sponsors are punished only for wards whose status is not CITIZEN and who have an active
     * sponsor. A type other than WARN or BAN matches no case and does nothing.
     */
    private void applyMirrorKarma(PlayerData ward, String type, String reason, String issuedBy) {
        if (ward.getStatus() == PlayerStatus.CITIZEN) return;
        Optional<String> sponsorUuidOpt = db.getActiveSponsor(ward.getUuid());
        if (sponsorUuidOpt.isEmpty()) return;

        PlayerData sponsor = playerManager.getOrLoad(sponsorUuidOpt.get());
        if (sponsor == null) return;

        // The percentage only decides between ban and warn for mirrored bans. A value of 50.0
        // turns a ward's ban into a sponsor warn, while 100.0 or more bans the sponsor.
        double  percent   = plugin.getConfig().getDouble("shared-karma-percent", 100.0);
        boolean broadcast = plugin.getConfig().getBoolean("broadcast-mirror-punishments", true);
        String mirrorReason = "[MirrorPunishment] Ward " + ward.getName() + ": " + reason;

        plugin.getLogger().info("[SV] Mirror punishment: " + ward.getName()
                + " (" + type + ") -> Sponsor: " + sponsor.getName());

        switch (type) {
            case "WARN" -> executeMirrorWarn(sponsor, ward, mirrorReason, broadcast);
            case "BAN"  -> {
                // With cmi.mirror-bans set to false, bans are not mirrored at all, not even as a
                // warn.
                if (!plugin.getConfig().getBoolean("cmi.mirror-bans", true)) return;
                if (percent >= 100.0) executeMirrorBan(sponsor, ward, mirrorReason, broadcast);
                else                  executeMirrorWarn(sponsor, ward, mirrorReason, broadcast);
            }
        }
    }

    /**
     * The sponsor's warn is attributed to "ValvoDex" as issuer. Like the ward's own warn, it
     * is never mirrored further up the chain.
     */
    private void executeMirrorWarn(PlayerData sponsor, PlayerData ward, String reason, boolean broadcast) {
        db.addPunishment(sponsor.getUuid(), "WARN", reason, "ValvoDex");
        sponsor.incrementWarnCount();
        db.savePlayer(sponsor);

        Player sp = Bukkit.getPlayer(UUID.fromString(sponsor.getUuid()));
        if (sp != null) {
            plugin.getVisualManager().playMirrorWarnEffect(sp, ward.getName());
            sp.sendMessage(Component.text("⚠ MIRROR PUNISHMENT - Your ward ").color(NamedTextColor.RED)
                    .append(Component.text(ward.getName()).color(NamedTextColor.WHITE))
                    .append(Component.text(" received a warning -> you also receive one (warn #"
                            + sponsor.getWarnCount() + ").").color(NamedTextColor.RED)));
        }
        if (broadcast) {
            Bukkit.broadcast(Component.text("[SV] ⚠ ").color(NamedTextColor.DARK_RED)
                    .append(Component.text(sponsor.getName()).color(NamedTextColor.WHITE))
                    .append(Component.text(" - mirror punishment (warn) for ward ").color(NamedTextColor.RED))
                    .append(Component.text(ward.getName()).color(NamedTextColor.WHITE)));
        }
        if (plugin.getDiscord() != null)
            plugin.getDiscord().notifyMirrorPunishment(sponsor.getName(), ward.getName(), "WARN");
    }

    /**
     * Unlike the mirrored warn, this neither raises nor saves the sponsor's warn count. It records
     * the ban, removes the sponsor from the whitelist, and kicks them if they are online.
     */
    private void executeMirrorBan(PlayerData sponsor, PlayerData ward, String reason, boolean broadcast) {
        db.addPunishment(sponsor.getUuid(), "BAN", reason, "ValvoDex");
        db.removeFromWhitelist(sponsor.getUuid());

        Player sp = Bukkit.getPlayer(UUID.fromString(sponsor.getUuid()));
        if (sp != null) {
            sp.kick(Component.text(
                    "━━━━━━━━━━━━━━━━━━━━━━━━━\n MIRROR PUNISHMENT\n Your ward "
                            + ward.getName() + "\n has been banned.\n Reason: "
                            + reason + "\n━━━━━━━━━━━━━━━━━━━━━━━━━").color(NamedTextColor.RED));
        }
        // CMI performs the ban when it is present and available, and an IllegalArgumentException
        // from it is silently dropped. Otherwise a vanilla "ban <name> <reason>" command runs as
        // console, and any failure is only logged.
        if (plugin.getCMI() != null && plugin.getCMI().isAvailable()) {
            try {
                plugin.getCMI().banPlayer(UUID.fromString(sponsor.getUuid()), reason, "ValvoDex", null);
            } catch (IllegalArgumentException ignored) {}
        } else {
            try {
                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(),
                        "ban " + sponsor.getName() + " " + reason);
            } catch (Exception e) {
                plugin.getLogger().warning("[SV] Vanilla ban failed for " + sponsor.getName() + ": " + e.getMessage());
            }
        }
        if (broadcast) {
            Bukkit.broadcast(Component.text("[SV] ⛔ ").color(NamedTextColor.DARK_RED)
                    .append(Component.text(sponsor.getName()).color(NamedTextColor.WHITE))
                    .append(Component.text(" - mirror punishment (ban) for ward ").color(NamedTextColor.RED))
                    .append(Component.text(ward.getName()).color(NamedTextColor.WHITE)));
        }
        if (plugin.getDiscord() != null)
            plugin.getDiscord().notifyMirrorPunishment(sponsor.getName(), ward.getName(), "BAN");
    }
}
