package pl.valvodex.integration;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;

import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.model.PlayerData;
import pl.valvodex.model.PlayerStatus;

/**
 * Integracja z BlueMap - markery na mapie pokazujące statusy graczy.
 *
 * FILOZOFIA:
 * - Marker IMMIGRANT  -> czerwony z etykietą ostrzeżenia.
 * - Marker RESIDENT   -> zielony.
 * - Pozostałe statusy nie mają markera.
 * - Marker jest CZĘŚCIĄ WYGLĄDU, nie egzekucji.
 *   Jeśli BlueMap nie jest dostępny, plugin działa bez zmian.
 *
 * BEZPIECZEŃSTWO (Adapter):
 * - isAvailable() sprawdzamy PRZED każdą modyfikacją markera.
 */
public class BluemapIntegration {

    private final ValvoDexPlugin plugin;
    private final Logger log;

    /**
     * Written from the BlueMap enable/disable callbacks and from the async retry task as well as
     * the main thread, with no synchronization, so readers may briefly see a stale pair.
     */
    private BlueMapAPI api          = null;
    private boolean    available    = false;

    // Id zestawu markerów na każdej mapie
    private static final String MARKER_SET_ID = "sv_players";

    public BluemapIntegration(ValvoDexPlugin plugin) {
        this.plugin = plugin;
        this.log    = plugin.getLogger();
    }

    // -----------------------------------------------------------------------
    // Inicjalizacja - BlueMap sprawdzamy DYNAMICZNIE, bo bywa załadowany z opóźnieniem
    // -----------------------------------------------------------------------

    public boolean initialize() {
        if (!plugin.getConfig().getBoolean("bluemap.enabled", true)) {
            log.info("[SV] BlueMap integration disabled in config.");
            return false;
        }
        if (plugin.getServer().getPluginManager().getPlugin("BlueMap") == null) {
            log.warning("[SV] BlueMap not found – integration disabled.");
            return false;
        }

        // Callbacks are registered before the getInstance() check, so an enable that happens right
        // after registration is still caught.
        BlueMapAPI.onEnable(this::onBlueMapEnable);
        BlueMapAPI.onDisable(this::onBlueMapDisable);

        // Jeśli już włączony (np. reload) – obsłuż od razu
        BlueMapAPI.getInstance().ifPresent(this::onBlueMapEnable);

        // Retry check - sprawdzaj cyklicznie, dopóki isAvailable() jest false
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, task -> {
            // Once any path has set available, the one-second retry task cancels itself; until
            // then it keeps polling for the life of the plugin.
            if (available) {
                task.cancel(); // już działa - zatrzymaj check
                return;
            }
            // This can run onBlueMapEnable a second time for the same API; that is harmless
            // because ensureMarkerSets only adds missing sets and the fields are simply
            // overwritten.
            BlueMapAPI.getInstance().ifPresent(a -> {
                onBlueMapEnable(a);
                if (available) task.cancel();
            });
        }, 20L, 20L); // co 1 sekundę

        // True means the hooks are registered, not that BlueMap is usable yet; callers must still
        // check isAvailable().
        return true;
    }

    private void onBlueMapEnable(BlueMapAPI blueMapApi) {
        this.api       = blueMapApi;
        this.available = true;
        ensureMarkerSets();
        log.info("[SV] BlueMap integration active! Maps found: " + api.getMaps().size());
    }

    /**
     * Markers already placed are left in BlueMap's own marker sets; only this object's reference
     * to the API is dropped.
     */
    private void onBlueMapDisable(BlueMapAPI ignored) {
        this.available = false;
        this.api       = null;
        log.warning("[SV] BlueMap was disabled – markers cleared.");
    }

    // -----------------------------------------------------------------------
    // Dostępność - sprawdzamy CZY API jest faktycznie dostępne
    // -----------------------------------------------------------------------

    public boolean isAvailable() {
        // Jeśli available=false, spróbuj odzyskać - BlueMap mógł załadować się
        // po pierwszej próbie inicjalizacji
        if (!available) {
            // Besides answering, this may switch the integration on as a side effect, and that
            // includes creating the marker sets.
            BlueMapAPI.getInstance().ifPresent(this::onBlueMapEnable);
        }
        // The null check covers a disable that lands between reading available and using api.
        return available && api != null;
    }

    // -----------------------------------------------------------------------
    // Tworzenie zestawu markerów na wszystkich mapach
    // -----------------------------------------------------------------------

    private void ensureMarkerSets() {
        // The set label is read only when a set is created, so changing the config value does not
        // rename sets that already exist.
        if (!available || api == null) return;

        String setName = plugin.getConfig().getString("bluemap.marker-set-name", "ValvoDex – Statuses");

        for (BlueMapMap map : api.getMaps()) {
            // computeIfAbsent keeps the existing set and its markers and only adds a set to maps
            // that lack one, for example maps loaded later.
            map.getMarkerSets().computeIfAbsent(MARKER_SET_ID, id ->
                MarkerSet.builder()
                    .label(setName)
                    .defaultHidden(false)
                    .build()
            );
        }
    }

    // -----------------------------------------------------------------------
    // Aktualizacja markera gracza
    // -----------------------------------------------------------------------

    /**
     * Aktualizuje lub usuwa marker gracza w zależności od jego statusu.
     * Pokazuje marker TYLKO dla IMMIGRANT i RESIDENT, zgodnie z konfiguracją.
     */
    public void updatePlayerMarker(Player player, PlayerData data) {
        // The world check skips players whose location has no world, before any marker set is
        // touched.
        if (!isAvailable())                                              return;
        if (player.getLocation().getWorld() == null)                     return;

        // Called on every update so maps added since enable get the set before the loop below
        // looks it up.
        ensureMarkerSets(); // upewnij się że zestaw istnieje

        // Uwzględnij które statusy są pokazywane
        boolean showImmigrant = plugin.getConfig().getBoolean("bluemap.show-immigrants", true);
        // Residents are hidden unless the config turns them on, while immigrants are shown by
        // default.
        boolean showResident  = plugin.getConfig().getBoolean("bluemap.show-residents",  false);
        boolean shouldShow = (data.getStatus() == PlayerStatus.IMMIGRANT && showImmigrant)
                          || (data.getStatus() == PlayerStatus.RESIDENT  && showResident);

        // The id is keyed on the UUID, so renames keep the same marker and removePlayerMarker
        // builds the identical id.
        String markerId = "sv_player_" + player.getUniqueId();

        for (BlueMapMap map : api.getMaps()) {
            MarkerSet set = map.getMarkerSets().get(MARKER_SET_ID);
            // A map whose set is missing is skipped rather than given a new set here.
            if (set == null) continue;

            // Any status not shown, or a status switched off in config, removes an existing marker
            // so a stale one is not left behind.
            if (!shouldShow) {
                set.getMarkers().remove(markerId);
                continue;
            }

            // Buduj label z emoji statusu (widoczny na kafelkach mapy)
            String label = buildLabel(data, player.getName());

            // Popup z pełnymi szczegółami po kliknięciu
            String popup = buildPopupHtml(player, data);

            // The position is a snapshot taken at call time; the marker only moves when this
            // method runs again.
            POIMarker marker = POIMarker.builder()
                .label(label)
                .detail(popup)
                .position(player.getLocation().getX(),
                          player.getLocation().getY(),
                          player.getLocation().getZ())
                .build();

            // Nadpisz istniejący marker
            set.getMarkers().put(markerId, marker);
        }
    }

    /**
     * Usuwa marker gracza ze wszystkich map.
     */
    public void removePlayerMarker(Player player) {
        if (!isAvailable()) return;
        String markerId = "sv_player_" + player.getUniqueId();
        for (BlueMapMap map : api.getMaps()) {
            MarkerSet set = map.getMarkerSets().get(MARKER_SET_ID);
            if (set != null) set.getMarkers().remove(markerId);
        }
    }

    // -----------------------------------------------------------------------
    // Buduj etykietę i HTML popup
    // -----------------------------------------------------------------------

    private String buildLabel(PlayerData data, String playerName) {
        // Statuses other than IMMIGRANT and RESIDENT get the bare name, although
        // updatePlayerMarker currently never shows them.
        String prefix;
        switch (data.getStatus()) {
            case IMMIGRANT: prefix = "⚠ " + playerName + " [IMMIGRANT]";   break;
            case RESIDENT:  prefix = "✔ " + playerName + " [RESIDENT]";    break;
            default:        prefix = playerName;
        }
        return prefix;
    }

    private String buildPopupHtml(Player player, PlayerData data) {
        long   hours   = data.getPlaytimeMinutes() / 60;

        // This makes two database lookups per map on every update, because the popup is rebuilt
        // inside the per-map loop.
        Optional<String> sponsorName = plugin.getDatabaseManager()
            .getActiveSponsor(data.getUuid())
            .flatMap(u -> plugin.getDatabaseManager().getPlayer(u))
            .map(PlayerData::getName);

        String statusColor;
        switch (data.getStatus()) {
            case IMMIGRANT: statusColor = "#FF5555"; break;
            case RESIDENT:  statusColor = "#55FF55"; break;
            default:        statusColor = "#FFD700";
        }

        return "<div style='font-family:sans-serif;padding:8px;min-width:180px;background:#1a1a1a;color:#fff;border-radius:6px'>"
            + "<b style='font-size:14px'>" + esc(player.getName()) + "</b>"
            + "<span style='float:right;margin-left:8px;font-size:10px;color:" + statusColor + ";background:#2a2a2a;padding:2px 6px;border-radius:3px'>"
            + data.getStatus().name() + "</span>"
            + "<hr style='border:none;border-top:1px solid #333;margin:6px 0'>"
            + "<table style='width:100%;font-size:12px'>"
            + row("Playtime",   hours + "h")
            + row("Sponsor",    esc(sponsorName.orElse("—")))
            + row("Warnings",   String.valueOf(data.getWarnCount()))
            + (data.isSeed() ? row("Role", "<span style='color:#FFD700'>★ SEED</span>") : "")
            + "</table></div>";
    }

    /**
     * The value is inserted as raw HTML, so callers must escape text that comes from players; the
     * SEED row passes markup on purpose.
     */
    private String row(String key, String value) {
        return "<tr><td style='color:#aaa;padding:2px 4px'>" + key
            + "</td><td style='padding:2px 4px'>" + value + "</td></tr>";
    }

    /**
     * Only &, < and > are escaped, which is enough for element text but not for attribute values
     * in quotes.
     */
    private String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
