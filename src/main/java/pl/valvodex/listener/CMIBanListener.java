/*
 * Watches every kick at MONITOR priority, skipping kicks that are already cancelled. When the CMI
 * integration reports the kicked player as banned, it passes their UUID string, the kick reason as
 * plain text and the source "CMI" to PunishmentManager.onPlayerBanned.
 */
package pl.valvodex.listener;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.manager.PunishmentManager;

/** A kick of a player whom CMI reports banned is a ban: record it and mirror it onto the sponsor. */
public class CMIBanListener implements Listener {

    private final ValvoDexPlugin    plugin;
    private final PunishmentManager punishmentManager;

    public CMIBanListener(ValvoDexPlugin plugin, PunishmentManager punishmentManager) {
        this.plugin = plugin; this.punishmentManager = punishmentManager;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKick(PlayerKickEvent event) {
        // A kick of a player whom CMI does not report as banned stops here and records nothing.
        if (!plugin.getCMI().isBanned(event.getPlayer().getUniqueId())) return;
        punishmentManager.onPlayerBanned(event.getPlayer().getUniqueId().toString(),
                PlainTextComponentSerializer.plainText().serialize(event.reason()), "CMI");
    }
}
