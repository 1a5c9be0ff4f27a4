/*
 * Builds and drives a 27-slot chest menu showing one player's trust status, sponsor, sponsorship
 * slots, progress to Citizen, current wards and server counts. `open` creates the inventory with a
 * title starting with `TITLE_PREFIX`. `refreshOpenMenu` finds that menu again by the plain-text
 * title and refills it in place. Both paths fill the slots through `populateInventory`, which
 * reads the player manager, the database manager and the plugin config afresh on every call. Click
 * handling is keyed only on the slot number, so `handleClick` must stay in step with the slot
 * layout chosen in `populateInventory`.
 */
package pl.valvodex.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.model.PlayerData;
import pl.valvodex.model.PlayerStatus;

/**
 * /svmenu — pełna inwentarzowa GUI.
 *
 * Tytuł GUI = "✦ ValvoDex » <playerName>"; GUI jest rozpoznawane
 * przez prefix tytułu.
 */
public class MenuGUI {

    public static final String GUI_KEY = "sv_main_menu";
    /**
     * Shared by `open`, which writes it at the start of the title, and `refreshOpenMenu`, which
     * recognises the menu only by this plain-text prefix, so changing it changes both sides.
     */
    public static final String TITLE_PREFIX = "✦ ValvoDex »";

    private final ValvoDexPlugin plugin;

    public MenuGUI(ValvoDexPlugin plugin) {
        this.plugin = plugin;
    }

    // ──────────────────────────────────────────────
    // OPEN
    // ──────────────────────────────────────────────
    public void open(Player player) {
        PlayerData data = plugin.getPlayerManager().getPlayerData(player);
        // Only already-known players get a menu; unlike refresh, there is no `getOrLoad` fallback
        // here.
        if (data == null) return;

        // A null holder means the inventory is identified by its title and size alone, which is
        // exactly what `refreshOpenMenu` checks later.
        Inventory inv = Bukkit.createInventory(null, 27,
                (Component.text(TITLE_PREFIX + " ").color(NamedTextColor.DARK_GRAY))
                        .append(Component.text(player.getName()).color(NamedTextColor.GOLD)));
        populateInventory(inv, player, data);
        player.openInventory(inv);
    }

    // ──────────────────────────────────────────────
    // REFRESH
    // ──────────────────────────────────────────────
    public void refreshOpenMenu(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view == null) return;

        // Sprawdź czy to jest nasze GUI przez prefix tytułu
        Component adv = view.title();
        String plain = PlainTextComponentSerializer
                .plainText().serialize(adv);
        // Any other open inventory, including the player's own when nothing is open, fails this
        // test and is left untouched.
        if (!plain.startsWith(TITLE_PREFIX)) return;

        Inventory top = view.getTopInventory();
        // A second guard next to the title check, so the fixed slot indexes 0–26 written by
        // `populateInventory` cannot land in a differently sized inventory.
        if (top.getSize() != 27) return;

        PlayerData data = plugin.getPlayerManager().getPlayerData(player);
        if (data == null) {
            // Falls back to loading by UUID string when the player is not in the in-memory lookup,
            // and gives up silently if that also yields nothing.
            data = plugin.getPlayerManager().getOrLoad(player.getUniqueId().toString());
            if (data == null) return;
        }
        // Overwrites the slots of the inventory the player is already viewing instead of opening a
        // new one, so the view stays open.
        populateInventory(top, player, data);
    }

    // ──────────────────────────────────────────────
    // POPULATE
    // ──────────────────────────────────────────────
    private void populateInventory(Inventory inv, Player player, PlayerData data) {
        // [0] Skull
        inv.setItem(0, buildSkull(player, data));
        // [2] Status
        inv.setItem(2, buildStatusItem(data));
        // [4] Sponsor
        inv.setItem(4, buildSponsorItem(data));
        // [6] Vouch slots
        inv.setItem(6, buildVouchSlotsItem(data));
        // [8] Progress
        inv.setItem(8, buildProgressItem(data));

        // [9], [17] Glass
        for (int s : new int[]{9, 17}) inv.setItem(s, glass());

        // Ward slots from [10], one per max-active-vouches
        List<String> wards = plugin.getDatabaseManager().getActiveWards(data.getUuid());
        // With the default of 2, wards fill slots 10 and 11. The tree item at 13 and the stats
        // item at 15 are written after this loop, so they replace any ward written to those
        // indexes when the configured value is 4 or more.
        int maxV = plugin.getConfig().getInt("max-active-vouches", 2);
        for (int i = 0; i < maxV; i++) {
            int slot = 10 + i;
            if (i < wards.size()) {
                PlayerData wd = plugin.getPlayerManager().getOrLoad(wards.get(i));
                // A ward UUID whose data cannot be loaded still takes its slot, shown as a blank
                // pane, so later wards keep their positions.
                inv.setItem(slot, wd != null ? buildWardItem(wd, i + 1) : glass());
            } else {
                // Slot numbers shown to the player are 1-based (`i + 1`), while the loop index is
                // 0-based.
                inv.setItem(slot, buildEmptyWardSlot(i + 1));
            }
        }

        // [13] Tree
        inv.setItem(13, buildTreeItem());
        // [15] Stats
        inv.setItem(15, buildServerStatsItem());

        // [18]–[26] Bottom bar
        for (int s = 18; s <= 26; s++) inv.setItem(s, glass());
        // [20] CoreProtect
        if (plugin.hasCoreProtectHistory()) inv.setItem(20, buildCoreProtectItem());
        // [22] Backup (admin)
        if (player.hasPermission("sv.admin")) inv.setItem(22, buildBackupItem());
        // [26] Close
        inv.setItem(26, buildCloseItem());
    }

    /**
     * Obsługa kliknięcia w slot GUI.
     */
    public void handleClick(Player player, int slot) {
        // Slots not listed here do nothing, and the slot numbers match the positions written in
        // `populateInventory`.
        switch (slot) {
            // The inventory is closed before output is sent to chat, so the player can read it.
            case 20 -> { player.closeInventory(); plugin.showCoreProtectHistory(player); }
            case 22 -> {
                // Permission is checked again on click because the button's presence in the menu
                // depends on the permission at the time the menu was filled.
                if (!player.hasPermission("sv.admin")) return;
                player.closeInventory();
                player.sendMessage(Component.text("⏳ Creating backup...").color(NamedTextColor.YELLOW));
                plugin.getBackupManager().backupNow();
                // The completion message is sent 40 ticks after `backupNow()` returns, which is
                // two seconds at the normal 20 ticks per second. It is not tied to any result from
                // that call.
                plugin.getServer().getScheduler().runTaskLater(plugin, () ->
                                player.sendMessage(Component.text("✔ Backup completed!").color(NamedTextColor.GREEN)),
                        40L);
            }
            case 13 -> {
                player.closeInventory();
                plugin.getTrustTreeRenderer().sendClickableTree(player, player.getName());
            }
            case 26 -> player.closeInventory();
        }
    }

    // ──────────────────────────────────────────────
    // ITEM BUILDERS
    // ──────────────────────────────────────────────
    private static final TextColor C_GOLD = TextColor.color(0xFFD700);
    /**
     * Colours shared by the item builders below. `C_GOLD` is declared with these on the line just
     * above.
     */
    private static final TextColor C_GRAY = TextColor.color(0xAAAAAA);
    private static final TextColor C_BLUE = TextColor.color(0x55FFFF);

    /**
     * Player head skinned with the viewer's own profile. Playtime minutes are split into hours and
     * minutes, for example 125 minutes gives "2h 5m". The warning count is red when above zero and
     * green at zero.
     */
    private ItemStack buildSkull(Player player, PlayerData data) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        meta.setOwningPlayer(player);
        meta.displayName(noItalic(Component.text("⭐ " + player.getName()).color(C_GOLD)));
        long h = data.getPlaytimeMinutes() / 60, m = data.getPlaytimeMinutes() % 60;
        meta.lore(List.of(
                noItalic(Component.text("Joined: ").color(NamedTextColor.GRAY)
                        .append(Component.text(fmt(data.getJoinDate())).color(NamedTextColor.WHITE))),
                noItalic(Component.text("Playtime: ").color(NamedTextColor.GRAY)
                        .append(Component.text(h + "h " + m + "m").color(NamedTextColor.WHITE))),
                noItalic(Component.text("Warnings: ").color(NamedTextColor.GRAY)
                        .append(Component.text(String.valueOf(data.getWarnCount()))
                                .color(data.getWarnCount() > 0 ? NamedTextColor.RED : NamedTextColor.GREEN))),
                noItalic(Component.text(data.isSeed() ? "§6[SEED] Founder player" : "").color(C_GOLD))
        ));
        skull.setItemMeta(meta);
        return skull;
    }

    private ItemStack buildStatusItem(PlayerData data) {
        // An exhaustive switch over the three statuses, so adding a status to `PlayerStatus` makes
        // this fail to compile until a material is chosen for it.
        Material mat = switch (data.getStatus()) {
            case IMMIGRANT -> Material.BARRIER;
            case RESIDENT  -> Material.LIME_CONCRETE;
            case CITIZEN   -> Material.GOLD_BLOCK;
        };
        List<Component> lore = new ArrayList<>();
        lore.add(noItalic(Component.text("Your current status:").color(C_GRAY)));
        // The status display name may hold § colour codes, so it is parsed through `legacyComp`
        // rather than shown as plain text.
        lore.add(noItalic(legacyComp(data.getStatus().getDisplayName())));
        if (data.getStatus() == PlayerStatus.IMMIGRANT) {
            lore.add(noItalic(Component.text("You cannot build yet.").color(NamedTextColor.RED)));
            lore.add(noItalic(Component.text("Ask for /vouch <name>").color(NamedTextColor.YELLOW)));
        }
        return item(mat, Component.text("► Status").color(C_BLUE), lore);
    }

    private ItemStack buildSponsorItem(PlayerData data) {
        Optional<String> sUuid = plugin.getDatabaseManager().getActiveSponsor(data.getUuid());
        // The sponsor name is resolved only if the sponsor UUID exists and that UUID also has a
        // stored player record. Otherwise "None" is shown, but the icon still turns green whenever
        // a sponsor UUID is present.
        String sName = sUuid.flatMap(u -> plugin.getDatabaseManager().getPlayer(u))
                .map(PlayerData::getName).orElse("None");
        boolean has = sUuid.isPresent();
        return item(has ? Material.GREEN_DYE : Material.GRAY_DYE,
                Component.text("► Sponsor").color(C_BLUE),
                List.of(noItalic(Component.text("Current sponsor:").color(C_GRAY)),
                        noItalic(Component.text(sName).color(has ? NamedTextColor.GREEN : NamedTextColor.DARK_GRAY))));
    }

    private ItemStack buildVouchSlotsItem(PlayerData data) {
        int used = data.getActiveVouchCount();
        int max = plugin.getConfig().getInt("max-active-vouches", 2);
        // Hours from config converted to minutes, for example the default 24 gives 1440, because
        // the `PlayerData` checks below take minutes.
        long reqMin = plugin.getConfig().getLong("vouch-unlock-hours", 24) * 60L;
        boolean unlocked = data.canVouchForSomeone(reqMin, max);
        // Green squares for used slots and dark grey squares for free ones. With 1 of 2 used, the
        // line becomes "§a■§8■ §f1§7/§f2".
        String bar = "§a" + "■".repeat(used) + "§8" + "■".repeat(max - used);
        List<Component> lore = new ArrayList<>();
        lore.add(noItalic(legacyComp(bar + " §f" + used + "§7/§f" + max)));
        // Seeds and immigrants get no countdown line. Others see the remaining minutes split into
        // hours and minutes, for example 90 gives "Unlocks in: 1h 30m".
        if (!data.isSeed() && data.getStatus() != PlayerStatus.IMMIGRANT) {
            long rem = data.remainingMinutesToVouch(reqMin);
            if (rem > 0) lore.add(noItalic(Component.text("Unlocks in: " + rem/60 + "h " + rem%60 + "m").color(NamedTextColor.YELLOW)));
            else lore.add(noItalic(Component.text("✔ You can sponsor now!").color(NamedTextColor.GREEN)));
        }
        if (data.isSeed()) lore.add(noItalic(Component.text("[SEED] No playtime requirement.").color(C_GOLD)));
        // Full slots take priority and give red. Otherwise the pane is lime when
        // `canVouchForSomeone` allows it and yellow when it does not.
        Material mat = used >= max ? Material.RED_STAINED_GLASS_PANE
                : unlocked ? Material.LIME_STAINED_GLASS_PANE : Material.YELLOW_STAINED_GLASS_PANE;
        return item(mat, Component.text("► Sponsorship Slots").color(C_BLUE), lore);
    }

    private ItemStack buildProgressItem(PlayerData data) {
        long cap = plugin.getConfig().getLong("citizen-hours", 50L) * 60L;
        // Playtime is clamped to the cap, so players past the threshold see 100% and a full bar
        // instead of values above it.
        long cur = Math.min(data.getPlaytimeMinutes(), cap);
        int pct = (int)(cur * 100 / cap);
        // An 18-cell bar with integer-truncated fill. With the default cap of 50h (3000 min) and
        // 1200 min played, `pct` is 40 and `fil` is 1200*18/3000 = 7.2, truncated to 7.
        int len = 18, fil = (int)(cur * len / cap);
        String bar = "§a" + "█".repeat(fil) + "§8" + "█".repeat(len - fil);
        List<Component> lore = List.of(
                noItalic(legacyComp("§7Progress to Citizen:")),
                noItalic(legacyComp(bar)),
                noItalic(legacyComp("§f" + cur/60 + "h §7/ §f" + cap/60 + "h  §7(" + pct + "%)")),
                noItalic(Component.text(data.getWarnCount() > 0 ? "⚠ Warnings block promotion!" : "Keep playing with no punishments.")
                        .color(data.getWarnCount() > 0 ? NamedTextColor.RED : C_GRAY))
        );
        return item(Material.CLOCK, Component.text("► Progress").color(C_BLUE), lore);
    }

    private ItemStack buildWardItem(PlayerData ward, int slot) {
        long reqMin = plugin.getConfig().getLong("vouch-unlock-hours", 24) * 60L;
        int maxV = plugin.getConfig().getInt("max-active-vouches", 2);
        // The `slot` parameter is only the 1-based label shown in the name, not an inventory
        // index.
        return item(Material.LIME_DYE, Component.text("Ward " + slot + ": " + ward.getName()).color(NamedTextColor.GREEN),
                List.of(
                        noItalic(Component.text("Status: ").color(C_GRAY).append(legacyComp(ward.getStatus().getDisplayName()))),
                        noItalic(Component.text("Playtime: " + ward.getPlaytimeMinutes()/60 + "h").color(C_GRAY)),
                        noItalic(Component.text("Can sponsor: " + (ward.canVouchForSomeone(reqMin, maxV) ? "✔" : "✗")).color(C_GRAY))
                ));
    }

    private ItemStack buildEmptyWardSlot(int slot) {
        return item(Material.GRAY_DYE, Component.text("Empty slot " + slot).color(NamedTextColor.DARK_GRAY),
                List.of(noItalic(Component.text("Use /vouch <player>").color(NamedTextColor.YELLOW))));
    }

    private ItemStack buildTreeItem() {
        return item(Material.KNOWLEDGE_BOOK, Component.text("✦ Trust Tree").color(C_GOLD),
                List.of(noItalic(Component.text("Click to view").color(C_GRAY)),
                        noItalic(Component.text("the interactive chat tree.").color(C_GRAY))));
    }

    private ItemStack buildServerStatsItem() {
        int seeds = plugin.getDatabaseManager().countSeeds();
        int seedLimit  = plugin.getConfig().getInt("seed-limit", 20);
        // Counts every active relationship returned by the database, so this is loaded in full
        // each time the menu is filled or refreshed.
        int active = plugin.getDatabaseManager().getAllActiveRelationships().size();
        return item(Material.COMPASS, Component.text("Server Stats").color(C_BLUE),
                List.of(noItalic(Component.text("Active sponsorships: " + active).color(C_GRAY)),
                        noItalic(Component.text("Seeds: " + seeds + "/" + seedLimit).color(C_GRAY))));
    }

    private ItemStack buildCoreProtectItem() {
        return item(Material.BOOK, Component.text("Block History [CP]").color(TextColor.color(0x88AAFF)),
                List.of(noItalic(Component.text("Opens CoreProtect log").color(C_GRAY)),
                        noItalic(Component.text("for your latest actions.").color(C_GRAY))));
    }

    private ItemStack buildBackupItem() {
        return item(Material.ENDER_CHEST, Component.text("Backup Now [ADMIN]").color(TextColor.color(0xAA55FF)),
                List.of(noItalic(Component.text("Creates an instant GZIP backup.").color(C_GRAY))));
    }

    private ItemStack buildCloseItem() {
        return item(Material.BARRIER, Component.text("✖ Close").color(NamedTextColor.RED),
                List.of(noItalic(Component.text("Click to close.").color(C_GRAY))));
    }

    private ItemStack glass() {
        ItemStack g = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        // A single space as the display name gives the filler pane a blank tooltip title.
        ItemMeta m = g.getItemMeta(); m.displayName(Component.text(" ")); g.setItemMeta(m);
        return g;
    }

    private ItemStack item(Material mat, Component name, List<Component> lore) {
        ItemStack is = new ItemStack(mat);
        ItemMeta m = is.getItemMeta();
        // The display name is forced non-italic here, but lore lines are used as given, so callers
        // wrap each lore line in `noItalic` themselves.
        m.displayName(noItalic(name)); m.lore(lore); is.setItemMeta(m);
        return is;
    }

    private Component noItalic(Component c) {
        // Item names and lore render in italics by default in Minecraft unless italic is
        // explicitly set to false.
        return c.decoration(TextDecoration.ITALIC, false);
    }

    private Component legacyComp(String s) {
        // Turns text holding § formatting codes, such as the status display names and progress
        // bars, into coloured components.
        return LegacyComponentSerializer.legacySection().deserialize(s);
    }

    private String fmt(long ts) {
        // The timestamp is read as epoch milliseconds by `Date` and formatted in the server's
        // default time zone. A new formatter is made per call.
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date(ts));
    }
}
