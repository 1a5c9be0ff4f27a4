/*
 * Cancels damage that an Immigrant player deals directly to another player. It then messages the
 * attacker and plays VisualManager's blocked feedback.
 */
package pl.valvodex.listener;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.manager.PlayerManager;

/** Immigrants cannot hurt other players. */
public class CombatListener implements Listener {

    private final ValvoDexPlugin plugin;
    private final PlayerManager  playerManager;

    public CombatListener(ValvoDexPlugin plugin, PlayerManager playerManager) {
        this.plugin = plugin; this.playerManager = playerManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only a Player as the damager counts. A projectile an Immigrant fires is its own damager
        // entity and passes, and damage to mobs passes as well.
        if (!(event.getDamager() instanceof Player attacker) || !(event.getEntity() instanceof Player)) return;
        // Only the attacker's status is checked. Immigrants can still be hurt by others.
        if (!playerManager.isImmigrant(attacker)) return;
        event.setCancelled(true);
        attacker.sendMessage(Component.text("⛔ Immigrants cannot attack players until someone sponsors them (/vouch).")
                .color(NamedTextColor.RED));
        plugin.getVisualManager().playBlockedFeedback(attacker);
    }
}
