// Stand-in for a Paper server's player, which no registry serves: what the player receives is printed as one line
// naming the player and the kind; sounds and particles stay silent.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class StandinPlayer implements Player {
    private final StandinServer server;
    private final String name;
    private final UUID uuid;
    private final Location location;
    /** The player's own inventory, open whenever no other is. */
    private final InventoryView crafting;
    private final Map<BossBar, BossBar.Listener> bossBars = new ConcurrentHashMap<>();
    private InventoryView view;
    volatile boolean online;

    StandinPlayer(StandinServer server, String name, boolean online) {
        this.server = server; this.name = name; this.online = online;
        this.uuid = StandinServer.uuid(name);
        // The player never moves: every location is 0.5, 64, 0.5 in the world.
        this.location = new Location(server.world, 0.5, 64, 0.5);
        this.crafting = view = new View(Component.text("Crafting"), new Chest(Component.text("Crafting"), 5), this);
    }

    @Override public UUID getUniqueId() { return uuid; }

    @Override public String getName() { return name; }

    @Override public boolean isOnline() { return online; }

    @Override public boolean isBanned() { return server.isBanned(name); }

    @Override public boolean hasPermission(String node) { return server.hasPermission(name, node); }

    @Override public Location getLocation() { return location.clone(); }

    @Override public World getWorld() { return server.world; }

    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}

    // ── What the player receives ──────────────────────────────

    @Override public void sendMessage(String message) { tell("chat", StandinServer.strip(message)); }

    @Override public void sendMessage(Component message) { tell("chat", StandinServer.plain(message)); }

    @Override public void sendActionBar(Component message) { tell("action bar", StandinServer.plain(message)); }

    @Override public void showTitle(Title title) {
        tell("title", StandinServer.plain(title.title()) + " / " + StandinServer.plain(title.subtitle()));
    }

    @Override public void showBossBar(BossBar bar) {
        BossBar.Listener listener = new BossBar.Listener() {
            // Only name changes are printed; progress, colour and other changes a Paper client
            // would show pass unseen.
            @Override public void bossBarNameChanged(BossBar bar, Component oldName, Component newName) {
                tell("boss bar changed", StandinServer.plain(newName));
            }
        };
        if (bossBars.putIfAbsent(bar, listener) != null) return;
        bar.addListener(listener);
        tell("boss bar shown", StandinServer.plain(bar.name()));
    }

    @Override public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = bossBars.remove(bar);
        if (listener == null) return;
        bar.removeListener(listener);
        tell("boss bar hidden", StandinServer.plain(bar.name()));
    }

    /** Fires PlayerKickEvent; unless a listener cancels it, the player is disconnected. */
    @Override public void kick(Component message) {
        if (!online) return;
        PlayerKickEvent event = new PlayerKickEvent(this, message, Component.text(name + " left the game"));
        server.pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        tell("kicked", StandinServer.plain(event.reason()));
        server.quit(this);
    }

    private void tell(String kind, String text) {
        if (online) server.tell(name, kind, text);
    }

    // ── Inventories ───────────────────────────────────────────

    /** The title, then each filled slot with its item's name (its material when the name is blank). */
    @Override public InventoryView openInventory(Inventory inventory) {
        // Only a Chest from this server's createInventory can be opened here, and no
        // InventoryOpenEvent is fired, which Paper fires and lets a listener cancel.
        view = new View(((Chest) inventory).title, inventory, this);
        StringBuilder line = new StringBuilder(StandinServer.plain(view.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            Component itemName = item.getItemMeta().displayName();
            String shown = itemName == null ? "" : StandinServer.plain(itemName).strip();
            line.append(" | ").append(slot).append(' ').append(shown.isEmpty() ? item.getType().name() : shown);
        }
        tell("inventory opened", line.toString());
        return view;
    }

    @Override public InventoryView getOpenInventory() { return view; }

    @Override public void closeInventory() {
        if (view == crafting) return;
        // No InventoryCloseEvent is fired, unlike Paper when an open inventory is closed.
        tell("inventory closed", StandinServer.plain(view.title()));
        view = crafting;
    }

    /** Components named after InventoryView's members, which they implement. */
    private record View(Component title, Inventory getTopInventory, HumanEntity getPlayer) implements InventoryView {}

    static final class Chest implements Inventory {
        private final Component title;
        private final ItemStack[] items;

        Chest(Component title, int size) {
            this.title = title; this.items = new ItemStack[size];
        }

        @Override public int getSize() { return items.length; }

        @Override public ItemStack getItem(int index) { return items[index]; }

        @Override public void setItem(int index, ItemStack item) { items[index] = item; }
    }
}
