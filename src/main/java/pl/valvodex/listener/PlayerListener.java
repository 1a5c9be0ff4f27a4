/*
 * Forwards join and quit events straight to PlayerManager, which loads or refreshes the player's
 * record on join and saves playtime on quit. Both handlers run at NORMAL priority, and
 * VisualListener's HIGH join handler depends on that ordering to find the data already cached.
 */
package pl.valvodex.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.manager.PlayerManager;

/** Loads and refreshes a player's record on join, and saves their playtime on quit. */
public class PlayerListener implements Listener {

    private final PlayerManager playerManager;

    public PlayerListener(ValvoDexPlugin plugin, PlayerManager playerManager) {
        this.playerManager = playerManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        playerManager.onPlayerJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        playerManager.onPlayerQuit(event.getPlayer());
    }
}
