/*
 * Prints a player's trust tree to chat, with the named root first and each active ward below its
 * sponsor, indented by depth. `sendClickableTree` resolves the root by name, then `sendNode` walks
 * depth-first through `getActiveWards`, sending one chat line per player. Each name carries a
 * hover card and a click that runs `/svstatus` for that player. The `visited` set shared across
 * the whole walk and a depth limit keep the output finite even if the ward links form a cycle.
 */
package pl.valvodex.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.database.DatabaseManager;
import pl.valvodex.model.PlayerData;
import pl.valvodex.model.PlayerStatus;

/**
 * Renderuje klikalne drzewo zaufania na chat.
 */
public class TrustTreeRenderer {

    private static final TextColor C_SEED = TextColor.color(0xFFD700);
    private static final TextColor C_CITIZEN = TextColor.color(0xFFAA00);
    private static final TextColor C_RESIDENT = TextColor.color(0x55FF55);
    private static final TextColor C_IMMIGRANT = TextColor.color(0xFF5555);
    private static final TextColor C_BRANCH = TextColor.color(0x555555);
    private static final TextColor C_MUTED = TextColor.color(0x888888);

    private final ValvoDexPlugin plugin;
    /**
     * Captured once in the constructor, so the plugin's database manager must already exist when
     * this renderer is constructed.
     */
    private final DatabaseManager db;

    public TrustTreeRenderer(ValvoDexPlugin plugin) {
        this.plugin = plugin;
        this.db = plugin.getDatabaseManager();
    }

    public void sendClickableTree(Player viewer, String rootName) {
        // The lookup is by name, and an unknown name produces a red message with no header or
        // footer.
        Optional<PlayerData> rootOpt = db.getPlayerByName(rootName);
        if (rootOpt.isEmpty()) {
            viewer.sendMessage(Component.text("Player '" + rootName + "' does not exist.").color(NamedTextColor.RED));
            return;
        }

        viewer.sendMessage(header(rootName));
        // A fresh `visited` set per call, so separate tree requests do not affect each other.
        sendNode(viewer, rootOpt.get().getUuid(), 0, new HashSet<>(), true);
        viewer.sendMessage(footer());
    }

    private void sendNode(Player viewer, String uuid, int depth, Set<String> visited, boolean isRoot) {
        // limit głębokości i ochrona przed cyklami
        if (depth > 8 || visited.contains(uuid)) return;
        // Marked before the data lookup, so a UUID with no stored record is also never tried again
        // in this walk.
        visited.add(uuid);

        PlayerData data = db.getPlayer(uuid).orElse(null);
        if (data == null) return;

        Component line = buildNodeLine(data, depth, isRoot);
        viewer.sendMessage(line);

        // Children appear in the order the database returns them, each fully expanded before the
        // next sibling.
        List<String> wards = db.getActiveWards(uuid);
        for (String wardUuid : wards) {
            sendNode(viewer, wardUuid, depth + 1, visited, false);
        }
    }

    private Component buildNodeLine(PlayerData data, int depth, boolean isRoot) {
        // Two spaces per level, so a ward at depth 2 starts with four spaces followed by "└─ ".
        // Only the root gets the "★ " marker.
        Component indent = Component.text("  ".repeat(depth)).color(C_BRANCH);
        String markerStr = isRoot ? "★ " : "└─ ";
        Component marker = Component.text(markerStr).color(C_BRANCH);

        TextColor nameColor = colorFor(data);
        Component name = Component.text(data.getName())
                .color(nameColor)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/svstatus " + data.getName()))
                .hoverEvent(HoverEvent.showText(buildHoverCard(data)));

        Component badge = Component.text(" " + statusBadge(data.getStatus()) + " ").color(nameColor);

        int maxV = plugin.getConfig().getInt("max-active-vouches", 2);
        String slotsStr = "[" + data.getActiveVouchCount() + "/" + maxV + "]";
        Component info = Component.text("(" + data.getPlaytimeMinutes() / 60 + "h) ").color(C_MUTED)
                .append(Component.text(slotsStr).color(data.getActiveVouchCount() >= maxV ? C_IMMIGRANT : C_RESIDENT));

        Component warns = data.getWarnCount() > 0
                ? Component.text(" ⚠" + data.getWarnCount()).color(C_IMMIGRANT)
                : Component.empty();

        Component seedBadge = data.isSeed()
                ? Component.text(" [SEED]").color(C_SEED)
                : Component.empty();

        return indent.append(marker).append(badge).append(name)
                .append(Component.text(" ").color(C_BRANCH))
                .append(info).append(warns).append(seedBadge);
    }

    private Component buildHoverCard(PlayerData data) {
        long h = data.getPlaytimeMinutes() / 60, m = data.getPlaytimeMinutes() % 60;
        int maxV = plugin.getConfig().getInt("max-active-vouches", 2);

        // Shows "—" when there is no active sponsor or the sponsor UUID has no stored player.
        String sponsorName = db.getActiveSponsor(data.getUuid())
                .flatMap(db::getPlayer)
                .map(PlayerData::getName)
                .orElse("—");

        List<String> wardNames = new ArrayList<>();
        for (String wUuid : db.getActiveWards(data.getUuid())) {
            // Wards without a stored record are dropped from the name list rather than shown as
            // UUIDs.
            db.getPlayer(wUuid).ifPresent(wd -> wardNames.add(wd.getName()));
        }

        return Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n").color(C_BRANCH)
                .append(Component.text("  ").color(C_MUTED)
                        .append(Component.text(data.getName()).color(colorFor(data)).decorate(TextDecoration.BOLD)))
                .append(Component.text("\n"))
                .append(Component.text("  Status:    ").color(C_MUTED).append(statusComponent(data)))
                .append(Component.text("\n"))
                .append(Component.text("  Playtime:  ").color(C_MUTED)
                        .append(Component.text(h + "h " + m + "m").color(NamedTextColor.WHITE)))
                .append(Component.text("\n"))
                .append(Component.text("  Slots:     ").color(C_MUTED)
                        .append(Component.text(data.getActiveVouchCount() + "/" + maxV)
                                .color(data.getActiveVouchCount() >= maxV ? C_IMMIGRANT : C_RESIDENT)))
                .append(Component.text("\n"))
                .append(Component.text("  Warnings:  ").color(C_MUTED)
                        .append(Component.text(String.valueOf(data.getWarnCount()))
                                .color(data.getWarnCount() > 0 ? C_IMMIGRANT : C_RESIDENT)))
                .append(Component.text("\n"))
                .append(Component.text("  Sponsor:   ").color(C_MUTED)
                        .append(Component.text(sponsorName).color(NamedTextColor.WHITE)))
                .append(Component.text("\n"))
                .append(Component.text("  Wards:     ").color(C_MUTED)
                        .append(Component.text(wardNames.isEmpty() ? "—" : String.join(", ", wardNames)).color(NamedTextColor.WHITE)))
                .append(data.isSeed()
                        ? Component.text("\n").append(Component.text("  ★ Founder [SEED]").color(C_SEED))
                        : Component.empty())
                .append(Component.text("\n\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n").color(C_BRANCH))
                .append(Component.text("  Click → /svstatus " + data.getName()).color(C_MUTED));
    }

    private TextColor colorFor(PlayerData d) {
        // Seed status outranks the regular status, so a seed Citizen is drawn in the seed gold
        // rather than the Citizen orange.
        if (d.isSeed()) return C_SEED;
        return switch (d.getStatus()) {
            case IMMIGRANT -> C_IMMIGRANT;
            case RESIDENT -> C_RESIDENT;
            case CITIZEN -> C_CITIZEN;
        };
    }

    private String statusBadge(PlayerStatus s) {
        return switch (s) {
            case IMMIGRANT -> "[I]";
            case RESIDENT -> "[R]";
            case CITIZEN -> "[C]";
        };
    }

    private Component statusComponent(PlayerData d) {
        // Uses the enum constant name (for example `RESIDENT`) rather than the display name used
        // in the menu GUI.
        return Component.text(d.getStatus().name()).color(colorFor(d));
    }

    private Component header(String rootName) {
        return Component.text("━━━━━ Trust Tree: ").color(C_BRANCH)
                .append(Component.text(rootName).color(C_SEED).decorate(TextDecoration.BOLD))
                .append(Component.text(" ━━━━━").color(C_BRANCH))
                .append(Component.newline())
                .append(Component.text("  [I]=Immigrant  [R]=Resident  [C]=Citizen  | hover=info  click=/svstatus")
                        .color(C_MUTED));
    }

    private Component footer() {
        return Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")
                .color(C_BRANCH);
    }
}
