/*
 * Cancels block breaking, block placing and clicks on a block when PlayerManager reports the
 * player as an Immigrant. The player is told why with a chat line and VisualManager's blocked
 * feedback. All three events go through the one restrict step.
 */
package pl.valvodex.listener;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.manager.PlayerManager;

/** Immigrants cannot break, place or use blocks until someone sponsors them. */
public class BlockListener implements Listener {

    private final ValvoDexPlugin plugin;
    private final PlayerManager  playerManager;

    public BlockListener(ValvoDexPlugin plugin, PlayerManager playerManager) {
        this.plugin = plugin; this.playerManager = playerManager;
    }

    /**
     * ignoreCancelled skips a break that another handler already cancelled, so no message is sent
     * for it.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) { restrict(event.getPlayer(), event); }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) { restrict(event.getPlayer(), event); }

    /**
     * Without ignoreCancelled this handler runs even for interacts already cancelled elsewhere. A
     * click that hits no block has no clicked block and passes untouched.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getClickedBlock() != null) restrict(event.getPlayer(), event);
    }

    private void restrict(Player player, Cancellable event) {
        // For anyone who is not an Immigrant the event is left as it was and nothing is sent.
        if (!playerManager.isImmigrant(player)) return;
        event.setCancelled(true);
        player.sendMessage(Component.text("⛔ Immigrants cannot build or interact until someone sponsors them (/vouch).")
                .color(NamedTextColor.RED));
        plugin.getVisualManager().playBlockedFeedback(player);
    }
}
