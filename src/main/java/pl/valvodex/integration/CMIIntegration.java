package pl.valvodex.integration;

import com.Zrips.CMI.CMI;
import com.Zrips.CMI.Containers.CMIUser;

import java.util.UUID;
import java.util.logging.Logger;

import pl.valvodex.ValvoDexPlugin;

/**
 * Integracja z CMI.
 *
 * Bany nakładane są przez komendy konsoli (dispatchCommand),
 * dane graczy odczytywane są przez CMI API.
 * Wymaga CMILib.jar w /plugins/ obok CMI.jar.
 */
public class CMIIntegration {

    private final ValvoDexPlugin plugin;
    private final Logger             log;
    private       boolean            available = false;

    public CMIIntegration(ValvoDexPlugin plugin) {
        this.plugin = plugin;
        this.log    = plugin.getLogger();
    }

    // -----------------------------------------------------------------------
    // Inicjalizacja
    // -----------------------------------------------------------------------

    public boolean initialize() {
        if (!plugin.getConfig().getBoolean("cmi.enabled", true)) return false;

        if (plugin.getServer().getPluginManager().getPlugin("CMI") == null) {
            log.warning("[SV] CMI not found - ban integration disabled.");
            return false;
        }

        // Sprawdź, czy klasy CMI są faktycznie dostępne
        try {
            // The plugin can be registered while its classes fail to load, for example when CMILib
            // is missing; this catches that case before any CMI type is used.
            Class.forName("com.Zrips.CMI.CMI");
            available = true;
            log.info("[SV] CMI - integration active.");
            return true;
        } catch (ClassNotFoundException e) {
            log.warning("[SV] CMI classes unavailable - check CMI.jar and CMILib.jar in plugins/.");
            return false;
        }
    }

    public boolean isAvailable() { return available; }

    // -----------------------------------------------------------------------
    // Nakładanie bana
    // -----------------------------------------------------------------------

    /**
     * Nakłada ban CMI przez komendę wykonaną z konsoli.
     */
    public void banPlayer(UUID targetUuid, String reason, String bannedBy, String duration) {
        // Bans go through a console command rather than the API, so the result is not checked;
        // success is only assumed and logged.
        if (!available) return;

        try {
            // Pobierz CMIUser przez CMI API
            CMIUser user = CMI.getInstance().getPlayerManager().getUser(targetUuid);
            if (user == null) {
                log.warning("[SV] CMI banPlayer: user not found " + targetUuid);
                return;
            }

            // The command targets the player's current CMI name, not the UUID.
            String name = user.getName();
            // Sanityzuj powód przed wstrzykiwaniem do komendy
            String safeReason = reason == null ? "No reason"
                : reason.replace("\n", " ").replace("\r", " ").trim();

            // tempban gdy podano czas trwania, w przeciwnym razie ban permanentny
            String cmd = (duration != null)
                ? "cmi tempban " + name + " " + duration + " " + safeReason
                : "cmi ban " + name + " " + safeReason;

            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), cmd);
            log.info("[SV] CMI ban: " + name + " (" + safeReason + ")");

        } catch (Exception e) {
            log.warning("[SV] CMI banPlayer error: " + e.getMessage());
        }
    }

    /**
     * Sprawdza czy gracz ma aktywny ban CMI.
     */
    public boolean isBanned(UUID uuid) {
        if (!available) return false;
        try {
            CMIUser user = CMI.getInstance().getPlayerManager().getUser(uuid);
            return user != null && user.isBanned();
        } catch (Exception e) {
            // Any CMI failure is reported as not banned.
            return false;
        }
    }

    /**
     * Pobiera nazwę gracza z CMIUser; w razie braku zwraca UUID jako tekst.
     */
    public String getPlayerName(UUID uuid) {
        // The UUID text is returned as a fallback, so callers always get a non-null string.
        if (!available) return uuid.toString();
        try {
            CMIUser user = CMI.getInstance().getPlayerManager().getUser(uuid);
            return user != null ? user.getName() : uuid.toString();
        } catch (Exception e) {
            return uuid.toString();
        }
    }
}
