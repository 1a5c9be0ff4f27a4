/*
 * Looks up one player's CoreProtect block history and prints it into another player's chat.
 * initialize() gets the API through resolveApi() and findCoreProtectPlugin(), and both public
 * history methods check isAvailable() before doing anything. sendHistory runs the database lookup
 * on an async task, then returns to the main thread with runTask. On the main thread it sends a
 * header, up to HISTORY_LIMIT rows, an optional clickable overflow line and a closing rule.
 * formatRow and relativeTime turn each parsed row into a coloured Adventure component with
 * relative time, action sign, block name, coordinates and world.
 */
package pl.valvodex.integration;

import java.util.List;
import java.util.logging.Logger;

import net.coreprotect.CoreProtect;
import net.coreprotect.CoreProtectAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

import pl.valvodex.ValvoDexPlugin;

/**
 * Integration with CoreProtect for viewing block history directly from ValvoDex.
 *
 * OUTPUT:
 * The 'history' command sends a CHAT MESSAGE with [CP] prefix so the player
 * KNOWS it's CoreProtect being used, not ValvoDex itself.
 *
 * Format:
 *   ━━ [CP] History: Steve (last 7d) ━━
 *   3m +stone @ 100,64,200 [world]
 *   12m -dirt @ 101,64,200 [world]
 *   1h ~chest @ 50,70,50 [world]  <- clickable to paste a teleport command
 *
 * IMPORTANT:
 * - performLookup() is executed ASYNCHRONOUSLY (database query)
 * - sendMessage() is executed SYNCHRONOUSLY (Bukkit API)
 * - Shows max 12 entries (chat size limitation)
 */
public class CoreProtectIntegration {

    /**
     * Maximum number of rows printed per request; anything beyond it is summarised as a single
     * clickable "+N more" line.
     */
    private static final int HISTORY_LIMIT = 12;

    private final ValvoDexPlugin plugin;
    private final Logger             log;
    /**
     * Only initialize() writes api and available, and isAvailable() needs both a true flag and a
     * non-null api.
     */
    private       CoreProtectAPI     api;
    private       boolean            available = false;

    // Colors for messages - consistent with plugin style
    private static final net.kyori.adventure.text.format.TextColor C_HEADER = net.kyori.adventure.text.format.TextColor.color(0x5588FF);
    private static final net.kyori.adventure.text.format.TextColor C_ADD    = net.kyori.adventure.text.format.TextColor.color(0x55FF55);
    private static final net.kyori.adventure.text.format.TextColor C_REMOVE = net.kyori.adventure.text.format.TextColor.color(0xFF5555);
    private static final net.kyori.adventure.text.format.TextColor C_MUTED  = net.kyori.adventure.text.format.TextColor.color(0x888888);

    public CoreProtectIntegration(ValvoDexPlugin plugin) {
        this.plugin = plugin;
        this.log    = plugin.getLogger();
    }

    /**
     * When resolveApi() returns null, available stays false and the method returns false, so every
     * history request is refused. A later call resolves the API again from scratch.
     */
    public boolean initialize() {
        this.api = resolveApi();
        if (api == null) return false;
        available = true;
        log.info("[SV] CoreProtect - integration active! API v" + api.APIVersion());
        return true;
    }

    /**
     * Returns null when the integration is switched off in config, when no matching plugin is
     * found, or when the API is disabled or older than version 11. For example, an API reporting
     * version 10 logs the "too old" warning and yields null.
     */
    private CoreProtectAPI resolveApi() {
        if (!plugin.getConfig().getBoolean("coreprotect.enabled", true)) return null;

        Plugin pluginInstance = findCoreProtectPlugin();
        // The pattern match also fails for a null result or for a plugin of another class, so both
        // cases reach the "not found" warning below.
        if (pluginInstance instanceof CoreProtect coreProtect) {
            CoreProtectAPI resolvedApi = coreProtect.getAPI();
            if (resolvedApi.isEnabled() && resolvedApi.APIVersion() >= 11) {
                return resolvedApi;
            }
            log.warning("[SV] CoreProtect API is disabled or too old (requires 11+).");
            return null;
        }

        log.warning("[SV] CoreProtect not found - integration disabled.");
        return null;
    }

    private Plugin findCoreProtectPlugin() {
        PluginManager pluginManager = plugin.getServer().getPluginManager();

        // The exact names are tried first, in this order, and the first non-null match wins.
        for (String name : List.of("CoreProtect", "CoreProtect-CE", "CoreProtect CE")) {
            Plugin found = pluginManager.getPlugin(name);
            if (found != null) return found;
        }

        // Fallback for other names: the scan checks loaded plugins case-insensitively and returns
        // the first whose name contains "coreprotect". resolveApi still rejects it unless it is a
        // CoreProtect instance.
        for (Plugin loaded : pluginManager.getPlugins()) {
            String pluginName = loaded.getName();
            if (pluginName != null && pluginName.toLowerCase().contains("coreprotect")) {
                return loaded;
            }
        }

        return null;
    }

    public boolean isAvailable() { return available && api != null; }

    /**
     * Sends the player their CoreProtect entries from the last N days.
     * performLookup() executes ASYNCHRONOUSLY, then messages are sent SYNCHRONOUSLY on the main thread.
     */
    public void sendPlayerHistory(Player viewer) {
        // The self-lookup tells the viewer the integration is unavailable, while the admin variant
        // below returns silently.
        if (!isAvailable()) {
            viewer.sendMessage(Component.text("CoreProtect is unavailable.").color(NamedTextColor.RED));
            return;
        }
        sendHistory(viewer, viewer.getName());
    }

    /**
     * Sends an admin who performed a check the history of the TARGET player (not their own).
     */
    public void sendPlayerHistoryForAdmin(Player admin, String targetName) {
        if (!isAvailable()) return;
        sendHistory(admin, targetName);
    }

    private void sendHistory(Player receiver, String playerName) {
        // Read once before the task starts, so the lookup window, the header text and the overflow
        // command all use the same number of days.
        final int days = getLookupDays();

        // performLookup() - ASYNCHRONOUSLY (database query)
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            List<String[]> fetchedRows;
            try {
                // The time window is given in seconds, so 7 days becomes 7*24*60*60 = 604,800.
                // Only the single user name is used as a filter; the remaining nulls and 0 leave
                // the other filters unset.
                fetchedRows = api.performLookup(
                    days * 24 * 60 * 60,
                    List.of(playerName),
                    null, null, null, null, 0, null
                );
            } catch (Exception e) {
                log.warning("[SV] CoreProtect performLookup error: " + e.getMessage());
                // A failed lookup is treated like an empty result, so the receiver still gets the
                // "No actions" line instead of nothing.
                fetchedRows = null;
            }
            // Copied into a final local so the main-thread lambda can capture it.
            final List<String[]> rows = fetchedRows;

            // sendMessage() - SYNCHRONOUSLY (Bukkit API)
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // With no rows, only the muted one-line message is sent, with no header and no
                // closing rule.
                if (rows == null || rows.isEmpty()) {
                    sendNoHistoryMessage(receiver, playerName, days);
                    return;
                }
                sendHistoryHeader(receiver, playerName, days);
                int shown = 0;
                for (String[] row : rows) {
                    // The post-increment lets exactly HISTORY_LIMIT rows through. With 20 rows,
                    // rows 1–12 are printed, the 13th check sees 12 >= 12 and stops the loop, and
                    // the overflow line reports "+8 more".
                    if (shown++ >= HISTORY_LIMIT) break;
                    // parseResult runs here on the main thread, after the async lookup has
                    // finished.
                    receiver.sendMessage(formatRow(receiver, api.parseResult(row)));
                }
                if (rows.size() > HISTORY_LIMIT) {
                    // Clickable suggestion to see full /co lookup
                    String cmd = "/co lookup u:" + playerName + " t:" + days + "d";
                    // Clicking runs the full lookup command as the receiver, for example "/co
                    // lookup u:Steve t:7d".
                    receiver.sendMessage(
                        Component.text("... +" + (rows.size() - HISTORY_LIMIT) + " more -> click")
                            .color(C_MUTED)
                            .clickEvent(ClickEvent.runCommand(cmd))
                            .hoverEvent(HoverEvent.showText(Component.text(cmd)))
                    );
                }
                // The closing rule is sent only on the non-empty path.
                receiver.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━").color(C_HEADER));
            });
        });
    }

    private int getLookupDays() {
        // Falls back to 7 days when the key is missing.
        return plugin.getConfig().getInt("coreprotect.lookup-days", 7);
    }

    // ---- Messages (Adventure API) ----

    private void sendNoHistoryMessage(Player receiver, String playerName, int days) {
        receiver.sendMessage(
            Component.text("[CP] No actions for " + playerName + " in the last " + days + " days.")
                .color(C_MUTED)
        );
    }

    private void sendHistoryHeader(Player receiver, String playerName, int days) {
        receiver.sendMessage(
            Component.text("━━ [CP] History: " + playerName + " (last " + days + "d) ━━")
                .color(C_HEADER)
        );
    }

    /**
     * Formats one action line.
     *
     *   3m +stone @ 100,64,200 [world]
     *   12m -dirt @ 101,64,200 [world]
     */
    private Component formatRow(Player receiver, CoreProtectAPI.ParseResult result) {
        // Any exception while reading a row becomes a muted fallback line, so one bad entry does
        // not stop the remaining rows from printing.
        try {
            long   time      = result.getTimestamp();
            int    x         = result.getX();
            int    y         = result.getY();
            int    z         = result.getZ();
            String worldName = result.worldName();
            // A null type shows as "?", and other types are lowercased, so STONE becomes "stone".
            String blockName = result.getType() != null ? result.getType().name().toLowerCase() : "?";
            // Action id 0 is shown as "-" in red and 1 as "+" in green. Every other id falls back
            // to "~" in muted grey.
            String actionLabel = switch (result.getActionId()) {
                case 0 -> "-";
                case 1 -> "+";
                default -> "~";
            };

            net.kyori.adventure.text.format.TextColor actionColor = switch (result.getActionId()) {
                case 0 -> C_REMOVE;
                case 1 -> C_ADD;
                default -> C_MUTED;
            };

            // Coordinates - clickable to paste a teleport command
            Component coordinates = Component.text(x + "," + y + "," + z)
                .color(net.kyori.adventure.text.format.TextColor.color(0x88AAFF));

            // If the player is in the same world - suggest teleport
            if (receiver.getWorld() != null &&
                receiver.getWorld().getName().equalsIgnoreCase(worldName)) {
                // Only added when the receiver's world name matches the row's world, ignoring
                // case. suggestCommand pastes the command into the chat box without running it.
                String tpCmd = "/tp " + x + " " + y + " " + z;
                coordinates = coordinates
                    .clickEvent(ClickEvent.suggestCommand(tpCmd))
                    .hoverEvent(HoverEvent.showText(Component.text("Click to paste: " + tpCmd)));
            }

            // Prefix such as "3m " built from the row timestamp, followed by the action, block,
            // coordinates and world.
            Component base = Component.text(relativeTime(time) + " ").color(C_MUTED);
            return base
                .append(Component.text(actionLabel + blockName).color(actionColor))
                .append(Component.text(" @ ").color(C_MUTED))
                .append(coordinates)
                .append(Component.text(" [" + worldName + "]").color(C_MUTED));

        } catch (Exception e) {
            return Component.text("[CP] Failed to parse history entry.").color(C_MUTED);
        }
    }

    /**
     * Converts epoch millis to relative time: 42s, 3m, 2h, 5d
     */
    private String relativeTime(long timestampMillis) {
        // Expects epoch milliseconds and truncates at each step. For example, 150,000 ms ago is
        // 150 s, which prints "2m", and 7,300 s prints "2h".
        long diff = (System.currentTimeMillis() - timestampMillis) / 1000L;
        if (diff < 60)    return diff + "s";
        if (diff < 3600)  return (diff / 60) + "m";
        if (diff < 86400) return (diff / 3600) + "h";
        return (diff / 86400) + "d";
    }
}
