package pl.valvodex.listener;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.manager.PunishmentManager;

/** A kick of a player on the server's ban list is a ban: record it and mirror it onto the sponsor. */
public class BanListener implements Listener {

    private final PunishmentManager punishmentManager;

    public BanListener(ValvoDexPlugin plugin, PunishmentManager punishmentManager) {
        this.punishmentManager = punishmentManager;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKick(PlayerKickEvent event) {
        if (!event.getPlayer().isBanned()) return;
        punishmentManager.onPlayerBanned(event.getPlayer().getUniqueId().toString(),
                PlainTextComponentSerializer.plainText().serialize(event.reason()), "Server");
    }
}
