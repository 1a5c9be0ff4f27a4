/*
 * Answers PlaceholderAPI requests under the "sv" identifier by loading the requesting player's
 * ValvoDex record from DatabaseManager and formatting one field of it as text. The database
 * manager is taken from the plugin once in the constructor. tryRegister must run before any
 * request arrives, and it registers only if PlaceholderAPI is loaded. Each onRequest call reads
 * the database on the calling thread, and the sponsor and wards placeholders each add further
 * lookups.
 */
package pl.valvodex.integration;

import java.util.Optional;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.database.DatabaseManager;
import pl.valvodex.model.PlayerData;
import pl.valvodex.model.PlayerStatus;

/**
 * Integracja z PlaceholderAPI.
 * Rejestruje placeholdery: %sv_*%
 *
 * Dostępne placeholdery:
 *   %sv_status%          - status gracza (Immigrant/Resident/Citizen)
 *   %sv_status_raw%      - raw status (IMMIGRANT/RESIDENT/CITIZEN)
 *   %sv_status_color%    - kolor statusu z §
 *   %sv_sponsor%         - nazwa aktywnego Sponsora
 *   %sv_wards%           - liczba aktywnych Wardów
 *   %sv_playtime_hours%  - godziny gry
 *   %sv_playtime_full%   - czas gry w formacie "Xh Ym"
 *   %sv_warns%           - liczba warnów
 *   %sv_is_immigrant%    - true/false
 *   %sv_is_resident%     - true/false
 *   %sv_is_citizen%      - true/false
 */
public class PlaceholderAPIIntegration extends PlaceholderExpansion {

    private final ValvoDexPlugin plugin;
    private final DatabaseManager db;

    public PlaceholderAPIIntegration(ValvoDexPlugin plugin) {
        this.plugin = plugin;
        this.db = plugin.getDatabaseManager();
    }

    @Override
    public @NotNull String getIdentifier() {
        return "sv";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ValvoDex";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps this expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        // A request without a player context gets an empty string, not the "?" used for players
        // who have no record.
        if (offlinePlayer == null) return "";

        String uuid = offlinePlayer.getUniqueId().toString();
        Optional<PlayerData> dataOpt = db.getPlayer(uuid);

        // "?" means the player has no ValvoDex record, which is different from "none" for a
        // player who has no sponsor.
        if (dataOpt.isEmpty()) return "?";
        PlayerData data = dataOpt.get();

        // Parameters are lowercased, so "%sv_STATUS%" and "%sv_status%" resolve the same way.
        return switch (params.toLowerCase()) {
            case "status" -> humanStatus(data.getStatus());
            case "status_raw" -> data.getStatus().name();
            case "status_color" -> legacyColor(data.getStatus());
            // Resolves the active sponsor's UUID, then that sponsor's own record, then its name;
            // "none" covers both no sponsor and a sponsor whose record is missing.
            case "sponsor" -> db.getActiveSponsor(uuid)
                    .flatMap(db::getPlayer)
                    .map(PlayerData::getName)
                    .orElse("none");
            case "wards" -> String.valueOf(db.getActiveWards(uuid).size());
            // Integer division truncates, so 125 minutes gives "2".
            case "playtime_hours" -> String.valueOf(data.getPlaytimeMinutes() / 60);
            // The same 125 minutes gives "2h 5m".
            case "playtime_full" -> (data.getPlaytimeMinutes() / 60) + "h "
                    + (data.getPlaytimeMinutes() % 60) + "m";
            case "warns" -> String.valueOf(data.getWarnCount());
            case "is_immigrant" -> String.valueOf(data.getStatus() == PlayerStatus.IMMIGRANT);
            case "is_resident" -> String.valueOf(data.getStatus() == PlayerStatus.RESIDENT);
            case "is_citizen" -> String.valueOf(data.getStatus() == PlayerStatus.CITIZEN);
            // Null tells PlaceholderAPI the parameter is unknown, unlike "?" or "none".
            default -> null;
        };
    }

    private String humanStatus(PlayerStatus status) {
        return switch (status) {
            case IMMIGRANT -> "Immigrant";
            case RESIDENT -> "Resident";
            case CITIZEN -> "Citizen";
        };
    }

    /**
     * Legacy section-sign colour codes: red for immigrants, green for residents, gold for
     * citizens.
     */
    private String legacyColor(PlayerStatus status) {
        return switch (status) {
            case IMMIGRANT -> "§c";
            case RESIDENT -> "§a";
            case CITIZEN -> "§6";
        };
    }

    /**
     * Próbuje zarejestrować placeholdery.
     * @return true jeśli PlaceholderAPI jest dostępne
     */
    public boolean tryRegister() {
        // The lookup is by plugin name, so register() is never called when PlaceholderAPI is
        // absent.
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            plugin.getLogger().warning("[SV] PlaceholderAPI not found - placeholders disabled.");
            return false;
        }
        this.register();
        plugin.getLogger().info("[SV] PlaceholderAPI - registered placeholders (%sv_*%).");
        return true;
    }
}
