/*
 * On join it shows the welcome screen for the player's cached status. For an Immigrant with a
 * stored grace period it also starts a bar counting down to that expiry time. On quit it asks
 * VisualManager to clean up the player's visuals.
 */
package pl.valvodex.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.manager.PlayerManager;
import pl.valvodex.manager.VisualManager;
import pl.valvodex.model.PlayerData;
import pl.valvodex.model.PlayerStatus;

/** Welcome title and status bars on join, and their cleanup on quit. */
public class VisualListener implements Listener {

    private final ValvoDexPlugin plugin;
    private final PlayerManager  playerManager;
    private final VisualManager  visualManager;

    public VisualListener(ValvoDexPlugin plugin, PlayerManager playerManager, VisualManager visualManager) {
        this.plugin = plugin; this.playerManager = playerManager; this.visualManager = visualManager;
    }

    // HIGH runs after PlayerListener's NORMAL handler, so the player's data is already cached.
    @EventHandler(priority = EventPriority.HIGH)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        PlayerData data = playerManager.getPlayerData(player);
        // A player whose data PlayerManager has not cached gets neither the welcome screen nor a
        // bar.
        if (data == null) return;
        visualManager.showWelcomeScreen(player, data.getStatus());
        // Residents and Citizens never get a bar. An Immigrant without a grace-period entry gets
        // none either, because the Optional is empty.
        if (data.getStatus() == PlayerStatus.IMMIGRANT)
            plugin.getDatabaseManager().getGracePeriod(data.getUuid())
                .ifPresent(expiresAt -> visualManager.startGracePeriodBar(player, expiresAt));
    }

    /**
     * Cleanup runs on every quit whatever the status, so a bar started on join does not outlive
     * the player's session.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        visualManager.cleanup(event.getPlayer());
    }
}
