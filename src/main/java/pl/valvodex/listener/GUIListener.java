package pl.valvodex.listener;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.gui.MenuGUI;

/** Keeps the /svmenu items in place and hands clicks on the menu's own slots to MenuGUI. */
public class GUIListener implements Listener {

    private final ValvoDexPlugin plugin;

    public GUIListener(ValvoDexPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        if (!title.startsWith(MenuGUI.TITLE_PREFIX)) return;
        event.setCancelled(true);
        // Raw slots below the top inventory's size belong to the menu; higher ones are the
        // player's own inventory.
        int slot = event.getRawSlot();
        if (event.getWhoClicked() instanceof Player player && slot >= 0 && slot < event.getView().getTopInventory().getSize())
            plugin.getMenuGUI().handleClick(player, slot);
    }
}
