package pl.valvodex.listener;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.database.DatabaseManager;

/**
 * Refuses a player who is not whitelisted once the grace period that a revoke gave them has run
 * out. Everyone else joins, new Immigrants included.
 */
public class LoginListener implements Listener {

    private final ValvoDexPlugin plugin;

    public LoginListener(ValvoDexPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        DatabaseManager db = plugin.getDatabaseManager();
        String uuid = event.getUniqueId().toString();
        if (db.isWhitelisted(uuid)) return;
        if (db.getGracePeriod(uuid).filter(expiresAt -> expiresAt <= System.currentTimeMillis()).isEmpty()) return;
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST,
                Component.text("Your time to find a sponsor has run out. Contact server staff.").color(NamedTextColor.RED));
    }
}
